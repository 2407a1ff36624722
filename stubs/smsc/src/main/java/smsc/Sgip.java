// Stand-in for an operator's SMS centre (SMSC), used by the gateway's tests.
package smsc;

import com.chinamobile.cmos.sms.SgipSmsDcs;
import com.zx.sms.BaseMessage;
import com.zx.sms.codec.sgip12.msg.SgipDeliverRequestMessage;
import com.zx.sms.codec.sgip12.msg.SgipReportRequestMessage;
import com.zx.sms.codec.sgip12.msg.SgipSubmitRequestMessage;
import com.zx.sms.codec.sgip12.msg.SgipSubmitResponseMessage;
import com.zx.sms.common.util.SequenceNumber;
import com.zx.sms.connect.manager.EndpointConnector;
import com.zx.sms.connect.manager.EndpointEntity;
import com.zx.sms.connect.manager.EndpointEntity.ChannelType;
import com.zx.sms.connect.manager.EndpointEntity.SupportLongMessage;
import com.zx.sms.connect.manager.sgip.SgipClientEndpointEntity;
import com.zx.sms.connect.manager.sgip.SgipEndpointEntity;
import com.zx.sms.connect.manager.sgip.SgipServerChildEndpointEntity;
import com.zx.sms.connect.manager.sgip.SgipServerEndpointEntity;
import com.zx.sms.handler.api.AbstractBusinessHandler;
import com.zx.sms.handler.api.BusinessHandlerInterface;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SGIP 1.2: the gateway submits on the listening port; reports and MO go out over a second
 * connection that this side opens (as an SGIP client, LoginType 2) to the gateway's report server.
 */
class Sgip {
	private static final Map<String, SgipServerChildEndpointEntity> children = new ConcurrentHashMap<>();
	private static final Map<String, SgipClientEndpointEntity> links = new ConcurrentHashMap<>();

	static EndpointEntity server(String host, int port) {
		SgipServerEndpointEntity server = new SgipServerEndpointEntity() {
			@Override
			public EndpointEntity getChild(String login) {
				Smsc.print("SGIP", login, "bind");
				// Any login name gets a session entity, checked only against the shared password,
				// unlike a real SMSC, which refuses unknown accounts.
				return children.computeIfAbsent(login, key -> {
					SgipServerChildEndpointEntity child = new SgipServerChildEndpointEntity();
					configure(child, "sgip-" + login, login);
					child.setIdleTimeSec(Short.MAX_VALUE);
					return child;
				});
			}
		};
		server.setId("sgip");
		server.setHost(host);
		server.setPort(port);
		return server;
	}

	private static void configure(SgipEndpointEntity entity, String id, String login) {
		entity.setId(id);
		entity.setLoginName(login);
		entity.setLoginPassowrd(Smsc.password());
		entity.setSupportLongmsg(SupportLongMessage.NONE);
		entity.setBusinessHandlerSet(Collections.<BusinessHandlerInterface>singletonList(new Handler()));
	}

	/** True when MO for this login goes over SGIP: it has bound here, or its report port is set. */
	static boolean knows(String login) {
		return children.containsKey(login) || Smsc.cfg.getProperty("sgip.report." + login) != null;
	}

	static boolean mo(String login, String from, String to, List<byte[]> parts) throws Exception {
		List<BaseMessage> delivers = new ArrayList<>();
		for (byte[] part : parts) {
			SgipDeliverRequestMessage deliver = new SgipDeliverRequestMessage();
			deliver.setUsernumber(from);
			deliver.setSpnumber(to);
			deliver.setTpudhi((short) (parts.size() > 1 ? 1 : 0));
			deliver.setMsgfmt(new SgipSmsDcs((byte) 8));
			deliver.setMsgContentBytes(part);
			deliver.setMessagelength(part.length);
			delivers.add(deliver);
		}
		return sendToGateway(login, delivers);
	}

	/** Writes the messages on the login's connection to the gateway's report server, opening it if needed. */
	private static synchronized boolean sendToGateway(String login, List<BaseMessage> messages) throws Exception {
		SgipClientEndpointEntity link = links.computeIfAbsent(login, key -> {
			SgipClientEndpointEntity entity = new SgipClientEndpointEntity();
			configure(entity, "sgip-report-" + login, login);
			entity.setHost(Smsc.host());
			entity.setPort(Integer.parseInt(Smsc.cfg.getProperty("sgip.report." + login, Smsc.cfg.getProperty("sgip.report.port")).trim()));
			entity.setChannelType(ChannelType.UP);
			entity.setMaxChannels((short) 1);
			entity.setIdleTimeSec((short) 10);
			return entity;
		});
		EndpointConnector<?> connector = link.getSingletonConnector();
		Channel channel = connector.fetch();
		if (channel == null) {
			ChannelFuture connected = connector.open();
			if (connected == null || !connected.awaitUninterruptibly(3000) || !connected.isSuccess()) {
				System.err.println("SGIP " + login + ": cannot connect to the report server on port " + link.getPort());
				return false;
			}
			for (int i = 0; i < 50 && (channel = connector.fetch()) == null; i++) {
				Thread.sleep(100);
			}
			if (channel == null) {
				System.err.println("SGIP " + login + ": bind to the report server on port " + link.getPort() + " failed");
				return false;
			}
		}
		for (BaseMessage message : messages) {
			channel.writeAndFlush(message);
		}
		return true;
	}

	static void closeLinks() throws Exception {
		for (SgipClientEndpointEntity link : links.values()) {
			link.getSingletonConnector().close();
		}
	}

	static class Handler extends AbstractBusinessHandler {
		@Override
		public String name() {
			return "smscSgip";
		}

		private String login() {
			return ((SgipEndpointEntity) getEndpointEntity()).getLoginName();
		}

		@Override
		public void handlerAdded(ChannelHandlerContext ctx) {
			Smsc.addPrinter(ctx, "SGIP", login(), SgipSubmitRequestMessage.class);
			Smsc.print("SGIP", login(), getEndpointEntity() instanceof SgipClientEndpointEntity
					? "bound to the gateway's report server" : "session open");
		}

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
			if (!(msg instanceof SgipSubmitRequestMessage)) {
				ctx.fireChannelRead(msg);
				return;
			}
			SgipSubmitRequestMessage submit = (SgipSubmitRequestMessage) msg;
			SgipSubmitResponseMessage resp = new SgipSubmitResponseMessage(submit.getHeader());
			resp.setTimestamp(submit.getTimestamp());
			boolean ok = Smsc.allow(login());
			resp.setResult((short) (ok ? 0 : 43));
			ctx.channel().writeAndFlush(resp);
			String dest = submit.getUsernumber()[0];
			String timestamp = new SimpleDateFormat("MMddHHmmss").format(new Date(submit.getTimestamp()));
			// the gateway's message id: node id, timestamp and sequence of the submit header
			String msgId = submit.getHeader().getNodeId() + "" + Long.parseLong(timestamp) + submit.getHeader().getSequenceId();
			Smsc.printSubmit("SGIP", login(), dest, submit.getMsgContent(), msgId, resp.getResult());
			if (ok) {
				Smsc.later(() -> {
					SgipReportRequestMessage report = new SgipReportRequestMessage();
					report.setSequenceId(new SequenceNumber(submit.getTimestamp(), submit.getHeader().getNodeId(),
							(int) submit.getHeader().getSequenceId()));
					report.setReporttype((short) 0);
					report.setUsernumber(dest);
					// State 0 and error code 0 for every accepted submit: this stub always reports
					// success, whereas a real SMSC reports the actual delivery outcome.
					report.setState((short) 0);
					report.setErrorcode((short) 0);
					sendToGateway(login(), Collections.<BaseMessage>singletonList(report));
				});
			}
		}
	}
}
