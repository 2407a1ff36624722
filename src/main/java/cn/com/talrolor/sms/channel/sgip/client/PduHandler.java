/*
 * Decodes one SGIP message handed over by the receive thread and acts on it according to its
 * command id. Bind, unbind, deliver and report messages are answered at once on that thread's
 * output stream. Deliver and report content is then passed to SgipClientHandler.workExecutor as
 * tasks that write to the shared reply and report queues. Submit responses become JSON and go to
 * this handler's own SubmitQueue, or to a fail log file if queuing throws. The return value is the
 * message length on success and a negative number on a header or processing error.
 */
package cn.com.talrolor.sms.channel.sgip.client;

import cn.com.talrolor.sms.channel.bo.DeliverReply;
import cn.com.talrolor.sms.channel.cmpp.PduFormatter;
import cn.com.talrolor.sms.channel.queue.DeliverReportProcessor;
import cn.com.talrolor.sms.channel.queue.ReplyHandler;
import cn.com.talrolor.sms.channel.queue.SubmitQueue;
import cn.com.talrolor.sms.channel.sgip.BindRequest;
import cn.com.talrolor.sms.channel.sgip.BindResponse;
import cn.com.talrolor.sms.channel.sgip.DeliverRequest;
import cn.com.talrolor.sms.channel.sgip.DeliverResponse;
import cn.com.talrolor.sms.channel.sgip.MessageHeader;
import cn.com.talrolor.sms.channel.sgip.ReportRequest;
import cn.com.talrolor.sms.channel.sgip.ReportResponse;
import cn.com.talrolor.sms.channel.sgip.SgipConstants;
import cn.com.talrolor.sms.channel.sgip.SubmitResp;
import cn.com.talrolor.sms.channel.sgip.UnbindResp;
import cn.com.talrolor.sms.channel.sgip.server.ReceiveThread;
import cn.com.talrolor.sms.channel.util.ConfigUtil;
import cn.com.talrolor.sms.channel.util.FailLogWriter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SGIP pdu 报文处理
 * 
 */
public class PduHandler
{
    private static final Logger log = LoggerFactory.getLogger(PduHandler.class);
    private String channelId;
    private ReceiveThread receiveThread;
    /**
     * Holds each submit response JSON whose queue write threw, so it is kept on disk; files go
     * under ftpPath/submitresp_fail.
     */
    private FailLogWriter submitRespWriter = null;
    private DeliverReportProcessor reportQueue;
    private SubmitQueue resultQueue;
    private ReplyHandler replyRespQueue;
    /**
     * Read once from configuration when the class loads; ftpPath is the base directory for the
     * fail log set up in the constructor.
     */
    public static String ftpPath = ConfigUtil.getString("ftp.path");
    public static String expired = ConfigUtil.getString("expired");

    public PduHandler(String channelId, ReceiveThread recieveThread,
            DeliverReportProcessor waitToWriteReportQue,
            ReplyHandler waitToWriteReplyRespQue)
    {
        this.channelId = channelId;
        this.receiveThread = recieveThread;
        this.replyRespQueue = waitToWriteReplyRespQue;
        this.reportQueue = waitToWriteReportQue;
        // Each handler, and so each accepted connection, builds its own SubmitQueue, while the
        // report and reply queues come from the caller and may be shared.
        this.resultQueue = new SubmitQueue(channelId, "1", true, new AtomicInteger(), null);
        this.submitRespWriter = new FailLogWriter(ftpPath + File.separator + "submitresp_fail", "recieveTemp_", "1_" + channelId, "yyyyMMddHHmm");
    }

    /**
     * 处理 pdu
     * 
     * @param buff
     *            pdu
     * @return 报文长度，出错时返回负数
     */
    public int handlePdu(byte buff[])
    {
        // Stays -2 if an exception is thrown before the length is known; the catch block below
        // also returns -2.
        int total_length = -2;

        long begin = System.currentTimeMillis();
        try
        {
            MessageHeader messageHeader = new MessageHeader();
            // A negative header decode result is returned unchanged so the caller sees the
            // decoder's own error code.
            int ret = messageHeader.decode(buff, buff.length);
            if (ret < 0)
            {
                return ret;
            }
            long cmd = messageHeader.getCommandId().getValue();
            // The length from the header must fit in the buffer (otherwise -1) and must not be
            // zero (otherwise -2); on success it is the value returned.
            total_length = Integer.valueOf(String.valueOf(messageHeader.getMessageLength().getValue()));
            if (total_length > buff.length)
            {
                return -1;
            }
            if (total_length == 0)
            {
                return -2;
            }
            String c1 = String.valueOf(cmd);
            long seq1 = messageHeader.getSequenceId1().getValue();
            long seq2 = messageHeader.getSequenceId2().getValue();
            long seq3 = messageHeader.getSequenceId3().getValue();
            if (log.isDebugEnabled())
            {
                log.debug(channelId + " Recieve message cmd : "
                        + Integer.toHexString(Integer.valueOf(c1)) + " size : "
                        + total_length);
            }
            switch (Integer.valueOf(c1))
            {
            // The bind response is decoded but nothing is sent back or stored for it.
            case SgipConstants.CMD_BIND_RESP:
                BindResponse response = new BindResponse();
                if (buff != null)
                {
                    response.decode(buff, buff.length);
                    long l1 = response.getResult();
                }
                break;
            case SgipConstants.CMD_SUBMIT_RESP:
                SubmitResp resp = new SubmitResp();
                int r = resp.parse(buff, buff.length);
                // On a parse failure the switch is left without queuing anything, and total_length
                // is still returned.
                if (r < 0)
                {
                    // 处理协议错误
                    break;
                }
                // The three header sequence fields are joined as decimal text with no separator,
                // e.g. 3001, 1018 and 7 give "300110187"; the same text is used as both seqId and
                // msgId.
                String seqId = String.valueOf(seq1) + String.valueOf(seq2)
                        + String.valueOf(seq3);
                String msgID = seqId;
                long result = resp.getStatus();

                JSONObject json = new JSONObject();
                json.put("seqId", seqId);
                json.put("msgId", msgID);
                json.put("channelId", channelId);
                json.put("result", String.valueOf(result));

                String json_str = json.toJSONString();
                long mqlen = 0;
                try
                {
                    // Status 8 goes to the speed queue, whose return value is logged as len; every
                    // other status goes to handleSubmitResponse and len stays 0.
                    if(result == 8){
                        mqlen = resultQueue.pushSpeedQueue(json_str);
                    }else{
                        resultQueue.handleSubmitResponse(json_str);
                    }
                }
                catch (Exception e1)
                {
                    // Any exception from the queue is logged and the JSON is written to the fail
                    // log, and processing continues to the timing log below.
                    log.error(json_str + "_" + e1.getMessage(), e1);
                    submitRespWriter.write(json_str);
                }
                long duration = System.currentTimeMillis() - begin;
                log.info(json_str + ",d:" + duration + ",len:" + mqlen);
                break;
            case SgipConstants.CMD_BIND:
                // The decode result of the bind request is sent back as the bind result, echoing
                // the request's three sequence ids.
                BindRequest bind = new BindRequest();
                int res = bind.decode(buff, buff.length);
                log.info("Recieve message bind result: " + res);
                BindResponse bindresp = new BindResponse(seq1, seq2, seq3, res,
                        "");
                writeBytes(receiveThread.getOutputStream(), bindresp.encode());
                break;
            case SgipConstants.CMD_UNBIND:
                // The unbind reply is written first; clearing running then makes the receive loop
                // stop after this call returns, and that loop closes the handler and socket.
                UnbindResp unbindresp = new UnbindResp(seq1, seq2, seq3);
                writeBytes(receiveThread.getOutputStream(), unbindresp.encode());

                receiveThread.setRunning(false);
                break;
            case SgipConstants.CMD_DELIVER:
                DeliverRequest deliver = new DeliverRequest();
                deliver.decode(buff, buff.length);

                String msgId = String.valueOf(seq1) + String.valueOf(seq2)
                        + String.valueOf(seq3);
                byte[] b1 = deliver.getUserNumber().getBytes();
                int len = 0;
                // Counts bytes up to the first zero byte, so zero padding is dropped, e.g.
                // "8612345" followed by zero bytes gives "8612345".
                for (int i1 = 0; i1 < b1.length && b1[i1] != 0; i1++)
                {
                    len++;
                }
                byte b11[] = new byte[len];
                System.arraycopy(b1, 0, b11, 0, len);
                String userNumber = new String(b11);
                String newUserNumber = "";

                // Strips a leading "86" or "+86", e.g. "8612345" and "+8612345" both give "12345";
                // "+86" text does not start with "86", so the order of the checks does not matter.
                if (userNumber.startsWith("86"))
                {
                    newUserNumber = userNumber.substring(2);
                }
                else if (userNumber.startsWith("+86"))
                {
                    newUserNumber = userNumber.substring(3);
                }
                else
                {
                    newUserNumber = userNumber;
                }

                // The SP number gets the same zero-byte trim and "86"/"+86" stripping as the user
                // number.
                byte[] c0 = deliver.getSpNumber().getBytes();
                int c_len = 0;
                for (int i1 = 0; i1 < c0.length && c0[i1] != 0; i1++)
                {
                    c_len++;
                }
                byte c11[] = new byte[c_len];
                System.arraycopy(c0, 0, c11, 0, c_len);
                String spNumber = new String(c11);
                String newSpNumber = "";

                if (spNumber.startsWith("86"))
                {
                    newSpNumber = spNumber.substring(2);
                }
                else if (spNumber.startsWith("+86"))
                {
                    newSpNumber = spNumber.substring(3);
                }
                else
                {
                    newSpNumber = spNumber;
                }

                byte temp[] = deliver.getMessageContent();
                int msgFmt = deliver.getMessageCoding();

                DeliverReply deliverReply = new DeliverReply(newUserNumber,
                        temp, newSpNumber, msgId, String.valueOf(msgFmt));

                String replyJson = JSON.toJSONString(deliverReply);

                // The deliver response, status 0, is sent before the reply task is queued, so the
                // acknowledgement does not wait on the queue write.
                DeliverResponse sgipDeliverResp = new DeliverResponse(seq1,
                        seq2, seq3, 0, "");
                writeBytes(receiveThread.getOutputStream(),
                        sgipDeliverResp.encode());
                // The reply JSON is written to the reply queue on the work executor, not on the
                // receive thread.
                ReplyWriteTask replyWorkThread = new ReplyWriteTask(replyRespQueue,
                        channelId, replyJson);
                SgipClientHandler.workExecutor.execute(replyWorkThread);
                
                break;
            case SgipConstants.CMD_REPORT:
                ReportRequest report = new ReportRequest();
                report.decode(buff, buff.length);

                // The user number goes through the same zero-byte trim and prefix stripping as in
                // the deliver case.
                byte usernum_b[] = report.getUserNumber().getBytes();
                int usernum_len = 0;
                for (int i1 = 0; i1 < usernum_b.length && usernum_b[i1] != 0; i1++)
                {
                    usernum_len++;
                }
                byte usernum_b1[] = new byte[usernum_len];
                System.arraycopy(usernum_b, 0, usernum_b1, 0, usernum_len);
                String userNumber1 = new String(usernum_b1);
                String destMdn = "";
                if (userNumber1.startsWith("86"))
                {
                    destMdn = userNumber1.substring(2);
                }
                else if (userNumber1.startsWith("+86"))
                {
                    destMdn = userNumber1.substring(3);
                }
                else
                {
                    destMdn = userNumber1;
                }

                // The report is acknowledged with status 0 before its content is processed.
                ReportResponse reportresp = new ReportResponse(seq1, seq2,
                        seq3, 0, "");
                writeBytes(receiveThread.getOutputStream(), reportresp.encode());
                int status = report.getStat();
                // The three sequence fields of the report are joined into one string with no
                // separator, the same way seqId is built for submit responses above.
                String submitSequenceNumber = String.valueOf(report
                        .getSequenceId1())
                        + String.valueOf(report.getSequenceId2()
                    + String.valueOf(report.getSequenceId3()));
                int errorCode = report.getErrorCode();

                String desc = "";

                // Status 0 gives "DELIVRD"; any other status uses the error code as text, e.g.
                // status 1 with error code 5 gives "5".
                if (status == 0)
                {
                    desc = "DELIVRD";
                }
                else
                {
                    desc = String.valueOf(errorCode);
                }

                // The report is written to the report queue on the same work executor as the
                // deliver replies.
                DeliverReportTask reportWorkThread = new DeliverReportTask(reportQueue,
                        channelId, destMdn, "", submitSequenceNumber,
                        desc);
                SgipClientHandler.workExecutor.execute(reportWorkThread);

                break;

            default:
                break;
            }

            return total_length;
        }
        catch (Exception e1)
        {
            log.info("error pdu:" + PduFormatter.format(buff));
            e1.printStackTrace();
        }

        return -2;
    }

    /**
     * Writes and flushes one encoded response; an IOException is only printed, so handlePdu goes
     * on and still returns the message length.
     */
    private void writeBytes(java.io.OutputStream output, byte[] buff_in)
    {
        try
        {
            output.write(buff_in);
            output.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public SubmitQueue getResultQueue()
    {
        return resultQueue;
    }

    /**
     * Closes all three queues, including the report and reply queues that were passed into the
     * constructor.
     */
    public void close()
    {
        if (replyRespQueue != null)
        {
            replyRespQueue.close();
        }

        if (resultQueue != null)
        {
            resultQueue.close();
        }

        if (reportQueue != null)
        {
            reportQueue.close();
        }
    }

    public ReceiveThread getReceiveThread()
    {
        return receiveThread;
    }

    public void setReceiveThread(ReceiveThread recieveThread)
    {
        this.receiveThread = recieveThread;
    }
}
