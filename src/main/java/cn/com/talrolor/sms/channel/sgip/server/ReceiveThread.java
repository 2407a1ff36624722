/*
 * Thread that owns one accepted SGIP socket and reads whole messages from it in a loop, passing
 * each one to its own PduHandler. Each message is a 20-byte header whose first 4 bytes hold the
 * total length, followed by the body. The handler writes its replies through this thread's output
 * stream and can stop the loop by clearing running. When the loop ends on a read error, a timeout,
 * unbind or close, the handler's queues and the socket are closed.
 */
package cn.com.talrolor.sms.channel.sgip.server;

import cn.com.talrolor.sms.channel.cmpp.PduFormatter;
import cn.com.talrolor.sms.channel.queue.DeliverReportProcessor;
import cn.com.talrolor.sms.channel.queue.ReplyHandler;
import cn.com.talrolor.sms.channel.sgip.client.PduHandler;
import cn.com.talrolor.sms.channel.util.ByteUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiveThread extends Thread
{
    private static final Logger log = LoggerFactory.getLogger(ReceiveThread.class);
    private PduHandler handler = null;
    private Socket socket = null;
    /**
     * Checked on each pass of the run loop; it is cleared by PduHandler on unbind, by close(), and
     * by the run loop when a read fails.
     */
    private boolean running;
    private InputStream inputStream;
    private OutputStream outputStream;
    private String channelId;

    public ReceiveThread(Socket socket, String channelId,
            DeliverReportProcessor waitToWriteReportQue,
            ReplyHandler waitToWriteReplyRespQue) throws IOException
    {
        try
        {
            this.channelId = channelId;
            this.handler = new PduHandler(channelId, this,
                    waitToWriteReportQue, waitToWriteReplyRespQue);
            this.socket = socket;
            // With a 20-second read timeout, a read that waits longer throws
            // SocketTimeoutException, which run treats like any other read error and ends the
            // connection.
            socket.setSoTimeout(20000);

            running = true;

            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            // The thread starts from inside the constructor, so the handler and streams are set
            // first; if any step throws, the exception is only printed and the thread may not be
            // started.
            start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public byte[] readPdu() throws IOException
    {
        // Returns null only when the socket has never connected; run then skips the message and
        // keeps looping.
        if (!socket.isConnected())
        {
            return null;
        }
        byte[] header = new byte[20];
        byte[] cmdBytes = null;
        try
        {
            readFully(header, 0, 20);
            // The total length must be between 20 and 8096 bytes; otherwise the stream is treated
            // as broken and an IOException ends the connection.
            int cmdLen = ByteUtil.readInt(header, 0);// 从0位置读取4字节

            if (cmdLen > 8096 || cmdLen < 20)
            {
                throw new IOException("read stream error,cmdLen=" + cmdLen
                        + ",close connection");
            }

            // For cmdLen 45, a 45-byte array gets the 20 header bytes copied in and then 25 more
            // bytes read after them.
            cmdBytes = new byte[cmdLen];
            System.arraycopy(header, 0, cmdBytes, 0, 20);
            readFully(cmdBytes, 20, cmdLen
                    - 20);
        }
        catch(IOException e)
        {
            log.info(channelId+",receive IOException" + e);
            throw e;
        }
        return cmdBytes;
    }

    private void readFully(byte[] bytes, int offset, int len)
            throws IOException
    {
        if (socket.isClosed())
        {
            throw new IOException("Socket is closed");
        }
        int count = 0;

        // Reads until len bytes have arrived or the stream returns -1; a partial read just moves
        // offset forward and lowers len.
        while (len > 0 && (count = inputStream.read(bytes, offset, len)) > -1)
        {
            offset += count;
            len -= count;
        }
        // Reaching end of stream with bytes still missing throws EOFException, for example when 25
        // bytes are expected and only 10 arrive before end of stream.
        if (len > 0)
        {
            throw new EOFException("end of stream, " + len + " bytes missing");
        }
    }

    @Override
    public void run()
    {
        while (running)
        {
            byte[] buffRecv = null;

            try
            {
                buffRecv = readPdu();
            }
            catch (Exception e)
            {
                log.info("================= Connection reset!");
                running = false;
                if (socket != null)
                {
                    try
                    {
                        socket.close();
                    }
                    catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                }
                break;
            }

            if (buffRecv == null)
            {
                log.info("buffRecv length " + channelId + ":"
                        + "[no buffRecv]");
                continue;
            }
            
            if(log.isDebugEnabled() )
            {
                log.debug(PduFormatter.format(buffRecv));
            }

            // The handler's return value is ignored here; a malformed message does not stop the
            // loop.
            handler.handlePdu(buffRecv);
        }

        try
        {
            // Runs after every loop exit; handler.close() also closes the report and reply queues
            // supplied when this thread was built.
            if (socket != null)
            {
                running = false;
                handler.close();
                socket.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public InputStream getInputStream()
    {
        return this.inputStream;
    }

    public void setInputStream(InputStream input)
    {
        this.inputStream = input;
    }

    public OutputStream getOutputStream()
    {
        return this.outputStream;
    }

    public void setOutputStream(OutputStream output)
    {
        this.outputStream = output;
    }

    public boolean isRunning()
    {
        return running;
    }

    public void setRunning(boolean running)
    {
        this.running = running;
    }

    /**
     * Clears running and closes the socket; a read blocked in run then fails and the loop ends
     * through its error path.
     */
    public void close()
    {
        this.running = false;
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            log.info("socket is close!");
        }
        
        log.info("socket is close!");
    }
}
