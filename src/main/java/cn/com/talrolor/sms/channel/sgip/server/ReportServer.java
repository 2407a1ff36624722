/*
 * TCP server thread that accepts incoming SGIP connections for one channel and starts a
 * ReceiveThread for each socket. All connections share one report queue and one reply queue, both
 * created here. The port comes from the constructor when it is positive, and from the report.port
 * setting otherwise. When accept fails, the server socket is rebuilt after a short pause unless
 * close() has set stop. A static map is filled from an error_code file in the configured ftp path.
 */
package cn.com.talrolor.sms.channel.sgip.server;

import cn.com.talrolor.sms.channel.queue.DeliverReportProcessor;
import cn.com.talrolor.sms.channel.queue.ReplyHandler;
import cn.com.talrolor.sms.channel.util.ConfigUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportServer extends Thread
{
    /**
     * Defaults to 8082 when report.port is not configured; a positive constructor argument
     * replaces it.
     */
    private int port = ConfigUtil.getInteger("report.port", 8082);
    
    private ServerSocket serverSocket;
    private static final Logger log = LoggerFactory.getLogger(ReportServer.class);
    /**
     * Static, so every ReportServer instance shares and adds to the same map.
     */
    public static Map<String, String> errorCodeMap = new HashMap<String, String>();
    private String ftpPath = ConfigUtil.getString("ftp.path");
    /**
     * Volatile because close() sets it from another thread while run reads it.
     */
    private volatile boolean stop = false;
    private String channelId;
    
    private DeliverReportProcessor reportQueue;
    
    private ReplyHandler replyRespQueue;

    public ReportServer(int port, String channelId, String accessNumber)
    {
        try
        {
            if(port > 0)
            {
                this.port = port;
            }
            this.channelId = channelId;
            loadErrorCodes();
            log.info("端口: " + this.port + " 开始服务器启动");
            log.info("errorCode_map size: " + errorCodeMap.size());
            replyRespQueue = new ReplyHandler(channelId, accessNumber, null);
            this.reportQueue = new DeliverReportProcessor(channelId, "1", true);
            // The backlog is 500; if binding throws, start() is never reached and the exception is
            // only printed.
            serverSocket = new ServerSocket(this.port, 500);
            start(); // 开始运行服务器监听线程
            log.info("端口: " + this.port + " 服务器启动完成");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void run()
    {
        while (!stop)
        {
            Socket socket = null;
            try
            {
                // 取得客户端套接字
                // 并处理与客户端交互结果
                socket = serverSocket.accept();
                log.info("channelId:"+channelId+",socket:"+socket);
                // ReceiveThread starts itself, so no reference is kept here; every connection gets
                // the same report and reply queue objects.
                new ReceiveThread(socket, channelId, this.reportQueue, this.replyRespQueue);
            }
            catch (Exception e)
            {
                // After close() sets stop and closes the server socket, accept throws and control
                // comes here; after 2 seconds stop is seen and the loop ends without reopening.
                log.error("channelId:"+channelId+",port:"+port + " shutdown");
                try
                {
                    if(socket != null)
                    {
                        socket.close();
                    }
                    
                    Thread.sleep(2000);
                    if(!stop)
                    {
                        // The rebuilt server socket is created with the default backlog, not the
                        // 500 used in the constructor.
                        serverSocket = new ServerSocket(port);
                        log.info("端口: " + port + " 服务器启动");
                    }
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Each line of ftpPath/error_code becomes both key and value in errorCodeMap; the directory is
     * created if it is missing, and a missing file leaves the map unchanged.
     */
    public void loadErrorCodes()
    {
        BufferedReader bufferReader = null;
        try
        {
            File dir = new File(ftpPath);
            if (!dir.exists())
            {
                dir.mkdirs();

            }
            File file = new File(dir, "error_code");
            if (file.exists())
            {
                bufferReader = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));

                String line = null;
                while ((line = bufferReader.readLine()) != null)
                {
                    errorCodeMap.put(line, line);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (bufferReader != null)
                {
                    bufferReader.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Setting stop before closing the socket means the accept failure that follows is not treated
     * as a reason to reopen the server socket.
     */
    public void close()
    {
        stop = true;
        try
        {
            if (serverSocket != null)
            {
                serverSocket.close();
            }

            if(reportQueue != null)
            {
                reportQueue.close();
            }
            
            if(replyRespQueue != null) 
            {
                replyRespQueue.close();
            }
            
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
