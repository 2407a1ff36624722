// Stand-in for an operator's SMS centre (SMSC), used by the gateway's tests.
package smsc;

import com.chinamobile.cmos.sms.SmsDcs;
import com.zx.sms.codec.cmpp.msg.CmppConnectRequestMessage;
import com.zx.sms.codec.cmpp.msg.CmppDeliverRequestMessage;
import com.zx.sms.codec.cmpp.msg.CmppReportRequestMessage;
import com.zx.sms.codec.cmpp.msg.CmppSubmitRequestMessage;
import com.zx.sms.codec.cmpp.msg.CmppSubmitResponseMessage;
import com.zx.sms.common.GlobalConstance;
import com.zx.sms.common.util.DefaultMsgIdUtil;
import com.zx.sms.connect.manager.EndpointEntity;
import com.zx.sms.connect.manager.EndpointEntity.SupportLongMessage;
import com.zx.sms.connect.manager.cmpp.CMPPServerChildEndpointEntity;
import com.zx.sms.connect.manager.cmpp.CMPPServerEndpointConnector;
import com.zx.sms.connect.manager.cmpp.CMPPServerEndpointEntity;
import com.zx.sms.handler.api.AbstractBusinessHandler;
import com.zx.sms.handler.api.BusinessHandlerInterface;
import com.zx.sms.session.cmpp.SessionLoginManager;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;

import java.math.BigInteger;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CMPP 2.0 and 3.0 on one port: each login gets a session entity for the version byte of its
 * CONNECT, so sms-core switches to the matching codec.
 */
class Cmpp {
	private static final Map<String, CMPPServerChildEndpointEntity> children = new ConcurrentHashMap<>();

	static EndpointEntity server(String host, int port) {
		CMPPServerEndpointEntity server = new CMPPServerEndpointEntity() {
			@Override
			protected CMPPServerEndpointConnector buildConnector() {
				return new CMPPServerEndpointConnector(this) {
					@Override
					protected void doinitPipeLine(ChannelPipeline pipeline) {
						super.doinitPipeLine(pipeline);
						pipeline.replace(GlobalConstance.sessionLoginManager, GlobalConstance.sessionLoginManager,
								new SessionLoginManager(getEndpointEntity()) {
									@Override
									protected EndpointEntity queryEndpointEntityByMsg(Object msg) {
										CmppConnectRequestMessage connect = (CmppConnectRequestMessage) msg;
										String login = connect.getSourceAddr().trim();
										Smsc.print("CMPP", login, "connect version=0x" + Integer.toHexString(connect.getVersion()));
										return child(login, connect.getVersion());
									}
								});
					}
				};
			}
		};
		server.setId("cmpp");
		server.setHost(host);
		server.setPort(port);
		return server;
	}

	private static CMPPServerChildEndpointEntity child(String login, short version) {
		// Any login name gets a session entity, checked only against the one shared password,
		// whereas a real SMSC refuses accounts it does not know.
		return children.computeIfAbsent(login + "/" + version, key -> {
			CMPPServerChildEndpointEntity child = new CMPPServerChildEndpointEntity();
			child.setId("cmpp-" + key);
			child.setUserName(login);
			child.setPassword(Smsc.password());
			child.setVersion(version);
			child.setSupportLongmsg(SupportLongMessage.NONE);
			child.setBusinessHandlerSet(Collections.<BusinessHandlerInterface>singletonList(new Handler()));
			return child;
		});
	}

	/** Sends the MO parts on one session of the login; false when it has none. */
	static boolean mo(String login, String from, String to, List<byte[]> parts) {
		for (CMPPServerChildEndpointEntity child : children.values()) {
			Channel channel = child.getUserName().equals(login) ? child.getSingletonConnector().fetch() : null;
			if (channel != null) {
				for (byte[] part : parts) {
					CmppDeliverRequestMessage deliver = new CmppDeliverRequestMessage();
					deliver.setDestId(to);
					deliver.setSrcterminalId(from);
					deliver.setMsgfmt(new SmsDcs((byte) 8));
					deliver.setTpudhi((short) (parts.size() > 1 ? 1 : 0));
					deliver.setMsgContentBytes(part);
					deliver.setMsgLength((short) part.length);
					channel.writeAndFlush(deliver);
				}
				return true;
			}
		}
		return false;
	}

	static class Handler extends AbstractBusinessHandler {
		@Override
		public String name() {
			return "smscCmpp";
		}

		private String login() {
			return ((CMPPServerChildEndpointEntity) getEndpointEntity()).getUserName();
		}

		@Override
		public void handlerAdded(ChannelHandlerContext ctx) {
			Smsc.addPrinter(ctx, "CMPP", login(), CmppSubmitRequestMessage.class);
			Smsc.print("CMPP", login(), "session open");
		}

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) {
			if (!(msg instanceof CmppSubmitRequestMessage)) {
				ctx.fireChannelRead(msg);
				return;
			}
			CmppSubmitRequestMessage submit = (CmppSubmitRequestMessage) msg;
			CmppSubmitResponseMessage resp = new CmppSubmitResponseMessage(submit.getHeader().getSequenceId());
			boolean ok = Smsc.allow(login());
			resp.setResult(ok ? 0 : 8);
			ctx.channel().writeAndFlush(resp);
			String dest = submit.getDestterminalId()[0];
			// the id as the gateway logs it: the 8 Msg_Id bytes read as an unsigned number
			String msgId = new BigInteger(1, DefaultMsgIdUtil.msgId2Bytes(resp.getMsgId())).toString();
			Smsc.printSubmit("CMPP", login(), dest, submit.getMsgContent(), msgId, (int) resp.getResult());
			if (ok) {
				Smsc.later(() -> {
					CmppReportRequestMessage report = new CmppReportRequestMessage();
					report.setMsgId(resp.getMsgId());
					// Every accepted submit gets a DELIVRD report after the configured delay in
					// this stub; a real SMSC reports the handset's actual outcome, which can be a
					// failure.
					report.setStat("DELIVRD");
					report.setSubmitTime(Smsc.now("yyMMddHHmm"));
					report.setDoneTime(Smsc.now("yyMMddHHmm"));
					report.setDestterminalId(dest);
					report.setSmscSequence(Smsc.nextSmscSequence());
					CmppDeliverRequestMessage deliver = new CmppDeliverRequestMessage();
					deliver.setDestId(submit.getSrcId());
					deliver.setServiceid(submit.getServiceId());
					deliver.setSrcterminalId(dest);
					deliver.setReportRequestMessage(report);
					ctx.channel().writeAndFlush(deliver);
				});
			}
		}
	}
}
