/*
 * Runnable that records one submit response for a SgipConnection, taking the channel, queues, fail
 * writer and window counter from that connection. It builds the same seqId/msgId/channelId/result
 * JSON as the receive path. For status 43, when the connection's overspeed-resend setting is
 * anything but "0", the JSON is pushed back onto a per-channel "speed_sms_submit_" list and one
 * window slot is released; all other cases go to the connection's submit response queue. If that
 * step throws, the JSON is written to the connection's fail log.
 */
package cn.com.talrolor.sms.channel.sgip.client;

import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SubmitWorkThread implements Runnable
{
    private static final Logger log = LoggerFactory.getLogger(SubmitWorkThread.class);
    private SgipConnection session;

    private String seqId;
    private long result;
    private String msgId;

    public SubmitWorkThread(SgipConnection conn, String seqId, long result, String msgId)
    {
        this.session = conn;
        this.seqId = seqId;
        this.result = result;
        this.msgId = msgId;
    }

    @Override
    public void run()
    {
        JSONObject json = new JSONObject();
        try
        {
            long begin = System.currentTimeMillis();
            String channelId = session.getChannelId();
            json.put("seqId", seqId);
            json.put("msgId", msgId);
            json.put("channelId", session.getChannelId());
            json.put("result", String.valueOf(result));
            String json_str = json.toJSONString();
            long mqlen = 0;
            try
            {
                // 超速且允许重发时放回重发队列
                if(result ==  43L && !"0".equals(session.getConnParam().getOverspeed_resend())){
                    mqlen = JedisUtil.lpush(0, "speed_sms_submit_"+channelId, json_str);
                    // The window counter is lowered only on the resend path; the other path leaves
                    // it unchanged.
                    session.getWindowLock().decrementAndGet();
                }else{
                    session.getSubmitRespQue().handleSubmitResponse(json_str);
                }
            }
            catch (Exception e1)
            {
                log.error(json_str + "_" + e1.getMessage(), e1);
                session.getSubmitRespWriter().write(json_str);
            }
            long duration = System.currentTimeMillis() - begin;
            log.info("SubmitWorkThread," + json_str + ",d:" + duration + ",len:" + mqlen);
        }
        catch (Exception e1)
        {
            // The outer catch logs whatever JSON fields were set before the failure.
            log.error(json.toJSONString());
        }
    }

}
