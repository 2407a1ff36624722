// Stand-in for an operator's SMS centre (SMSC), used by the gateway's tests.
package smsc;

import com.chinamobile.cmos.sms.SMGPSmsDcs;
import com.zx.sms.codec.smgp.msg.SMGPDeliverMessage;
import com.zx.sms.codec.smgp.msg.SMGPReportData;
import com.zx.sms.codec.smgp.msg.SMGPSubmitMessage;
import com.zx.sms.codec.smgp.msg.SMGPSubmitRespMessage;
import com.zx.sms.codec.smgp.util.SMGPMsgIdUtil;
import com.zx.sms.connect.manager.EndpointEntity;
import com.zx.sms.connect.manager.EndpointEntity.SupportLongMessage;
import com.zx.sms.connect.manager.smgp.SMGPServerChildEndpointEntity;
import com.zx.sms.connect.manager.smgp.SMGPServerEndpointEntity;
import com.zx.sms.handler.api.AbstractBusinessHandler;
import com.zx.sms.handler.api.BusinessHandlerInterface;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** SMGP 3.0. Flow control answers a submit with status 8. */
class Smgp {
	static final int FLOW_CONTROL = 8;
	private static final Map<String, SMGPServerChildEndpointEntity> children = new ConcurrentHashMap<>();

	static EndpointEntity server(String host, int port) {
		SMGPServerEndpointEntity server = new SMGPServerEndpointEntity() {
			@Override
			public EndpointEntity getChild(String login, ChannelType type) {
				Smsc.print("SMGP", login, "login");
				// Any login name is accepted with the shared password, unlike a real SMSC, which
				// refuses unknown accounts.
				return children.computeIfAbsent(login, key -> {
					SMGPServerChildEndpointEntity child = new SMGPServerChildEndpointEntity();
					child.setId("smgp-" + login);
					child.setClientID(login);
					child.setPassword(Smsc.password());
					child.setSupportLongmsg(SupportLongMessage.NONE);
					child.setBusinessHandlerSet(Collections.<BusinessHandlerInterface>singletonList(new Handler()));
					return child;
				});
			}
		};
		server.setId("smgp");
		server.setHost(host);
		server.setPort(port);
		return server;
	}

	/** Sends the MO parts on one session of the login; false when it has none. */
	static boolean mo(String login, String from, String to, List<byte[]> parts) {
		SMGPServerChildEndpointEntity child = children.get(login);
		Channel channel = child == null ? null : child.getSingletonConnector().fetch();
		if (channel == null) {
			return false;
		}
		for (byte[] part : parts) {
			SMGPDeliverMessage deliver = new SMGPDeliverMessage();
			deliver.setSrcTermId(from);
			deliver.setDestTermId(to);
			deliver.setMsgFmt(new SMGPSmsDcs((byte) 8));
			deliver.setBMsgContent(part);
			if (parts.size() > 1) {
				deliver.setTpUdhi((byte) 1);
			}
			channel.writeAndFlush(deliver);
		}
		return true;
	}

	static class Handler extends AbstractBusinessHandler {
		@Override
		public String name() {
			return "smscSmgp";
		}

		private String login() {
			return ((SMGPServerChildEndpointEntity) getEndpointEntity()).getClientID();
		}

		@Override
		public void handlerAdded(ChannelHandlerContext ctx) {
			Smsc.addPrinter(ctx, "SMGP", login(), SMGPSubmitMessage.class);
			Smsc.print("SMGP", login(), "session open");
		}

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) {
			if (!(msg instanceof SMGPSubmitMessage)) {
				ctx.fireChannelRead(msg);
				return;
			}
			SMGPSubmitMessage submit = (SMGPSubmitMessage) msg;
			SMGPSubmitRespMessage resp = new SMGPSubmitRespMessage();
			resp.setSequenceNo(submit.getSequenceNo());
			boolean ok = Smsc.allow(login());
			resp.setStatus(ok ? 0 : FLOW_CONTROL);
			ctx.channel().writeAndFlush(resp);
			String dest = submit.getDestTermIdArray()[0];
			// the id as the gateway logs it: the 10 MsgID bytes in hex
			StringBuilder msgId = new StringBuilder();
			for (byte b : SMGPMsgIdUtil.msgId2Bytes(resp.getMsgId())) {
				msgId.append(String.format("%02X", b));
			}
			Smsc.printSubmit("SMGP", login(), dest, submit.getMsgContent(), msgId.toString(), resp.getStatus());
			if (ok) {
				Smsc.later(() -> {
					SMGPReportData report = new SMGPReportData();
					report.setMsgId(resp.getMsgId());
					report.setSub("001");
					report.setDlvrd("001");
					report.setSubTime(Smsc.now("yyMMddHHmm"));
					report.setDoneTime(Smsc.now("yyMMddHHmm"));
					// Fixed success report for every accepted submit; a real SMSC reports the
					// actual outcome.
					report.setStat("DELIVRD");
					report.setErr("000");
					report.setTxt("");
					SMGPDeliverMessage deliver = new SMGPDeliverMessage();
					deliver.setSrcTermId(dest);
					deliver.setDestTermId(submit.getSrcTermId());
					deliver.setReport(report);
					ctx.channel().writeAndFlush(deliver);
				});
			}
		}
	}
}
