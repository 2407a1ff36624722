/*
 * Declares what a channel connection offers: sendSubmit overloads take a SendRequest with content
 * as a String, as bytes, or as bytes plus a length, and return an int, while the getsendSubmit
 * variants also take a Jedis Pipeline and return bytes. Other members attach a pool worker and a
 * ConnectionParameter, report connection state, and expose the same counter-and-timestamp pair
 * SpeedMonitor holds.
 */
package cn.com.talrolor.sms.channel.bo;

import cn.com.talrolor.sms.channel.queue.WaitToSendQue;

import java.util.concurrent.atomic.AtomicInteger;

import redis.clients.jedis.Pipeline;

public   interface  Connection {
   public int sendSubmit(SendRequest req,byte[] msgcontent,int len);
   public int sendSubmit(SendRequest req,String msgcontent);
    public byte[] getsendSubmit(SendRequest req,byte[] msgcontent,int len,Pipeline pipe);
    public byte[] getsendSubmit(SendRequest req,String msgcontent,Pipeline pipe);
   public int sendSubmit(SendRequest req,byte[] msgcontent);
   public void setWork(WaitToSendQue.PoolWorker work);
   public void setConnParam(ConnectionParameter connParam);
   public void close();
   public String getChannelId();
   public boolean isBind();
   public String getName();
   public String getConnTime();
   public String getLocalAddress();
   public Object getWindowSizeLock();
   public long getLastsendsecond();
    public AtomicInteger getAtmi();
    public void setLastsendsecond(long sendTime);
    public void setAtmi(AtomicInteger num);
    public int getIndex();
}
