// Stand-in for an operator's SMS centre (SMSC), used by the gateway's tests.
package smsc;

import com.zx.sms.codec.smpp.Address;
import com.zx.sms.codec.smpp.msg.DeliverSm;
import com.zx.sms.codec.smpp.msg.SubmitSm;
import com.zx.sms.codec.smpp.msg.SubmitSmResp;
import com.zx.sms.connect.manager.EndpointEntity;
import com.zx.sms.connect.manager.EndpointEntity.SupportLongMessage;
import com.zx.sms.connect.manager.smpp.SMPPServerChildEndpointEntity;
import com.zx.sms.connect.manager.smpp.SMPPServerEndpointEntity;
import com.zx.sms.handler.api.AbstractBusinessHandler;
import com.zx.sms.handler.api.BusinessHandlerInterface;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** SMPP 3.4, bound as transceiver. Flow control answers submit_sm with ESME_RTHROTTLED 0x58. */
class Smpp {
	static final int ESME_RTHROTTLED = 0x58;
	private static final Map<String, SMPPServerChildEndpointEntity> children = new ConcurrentHashMap<>();
	private static final AtomicLong messageIds = new AtomicLong(System.currentTimeMillis());

	static EndpointEntity server(String host, int port) {
		SMPPServerEndpointEntity server = new SMPPServerEndpointEntity() {
			@Override
			public EndpointEntity getChild(String login, ChannelType type) {
				Smsc.print("SMPP", login, "bind");
				// Any system id gets a session entity checked only against the shared password,
				// unlike a real SMSC, which refuses unknown accounts.
				return children.computeIfAbsent(login, key -> {
					SMPPServerChildEndpointEntity child = new SMPPServerChildEndpointEntity();
					child.setId("smpp-" + login);
					child.setSystemId(login);
					child.setPassword(Smsc.password());
					child.setChannelType(ChannelType.DUPLEX);
					child.setSupportLongmsg(SupportLongMessage.NONE);
					child.setBusinessHandlerSet(Collections.<BusinessHandlerInterface>singletonList(new Handler()));
					return child;
				});
			}
		};
		server.setId("smpp");
		server.setHost(host);
		server.setPort(port);
		return server;
	}

	/** Sends the MO parts on one session of the login; false when it has none. */
	static boolean mo(String login, String from, String to, List<byte[]> parts) throws Exception {
		SMPPServerChildEndpointEntity child = children.get(login);
		Channel channel = child == null ? null : child.getSingletonConnector().fetch();
		if (channel == null) {
			return false;
		}
		for (byte[] part : parts) {
			DeliverSm deliver = new DeliverSm();
			deliver.setSourceAddress(new Address((byte) 1, (byte) 1, from));
			deliver.setDestAddress(new Address((byte) 0, (byte) 1, to));
			deliver.setEsmClass((byte) (parts.size() > 1 ? 0x40 : 0));
			deliver.setDataCoding((byte) 8);
			deliver.setRegisteredDelivery((byte) 0);
			deliver.setShortMessage(part);
			deliver.setMsglength((short) part.length);
			channel.writeAndFlush(deliver);
		}
		return true;
	}

	static class Handler extends AbstractBusinessHandler {
		@Override
		public String name() {
			return "smscSmpp";
		}

		private String login() {
			return ((SMPPServerChildEndpointEntity) getEndpointEntity()).getSystemId();
		}

		@Override
		public void handlerAdded(ChannelHandlerContext ctx) {
			Smsc.addPrinter(ctx, "SMPP", login(), SubmitSm.class);
			Smsc.print("SMPP", login(), "session open");
		}

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
			if (!(msg instanceof SubmitSm)) {
				ctx.fireChannelRead(msg);
				return;
			}
			SubmitSm submit = (SubmitSm) msg;
			SubmitSmResp resp = submit.createResponse();
			boolean ok = Smsc.allow(login());
			String messageId = ok ? String.valueOf(messageIds.incrementAndGet()) : "";
			resp.setMessageId(messageId);
			if (!ok) {
				resp.setCommandStatus(ESME_RTHROTTLED);
			}
			ctx.channel().writeAndFlush(resp);
			String text = submit.getMsgContent();
			Smsc.printSubmit("SMPP", login(), submit.getDestAddress().getAddress(), text, messageId, resp.getCommandStatus());
			if (ok) {
				Smsc.later(() -> {
					String date = Smsc.now("yyMMddHHmm");
					// The receipt always says sub:001 dlvrd:001 stat:DELIVRD err:000, unlike a
					// real SMSC, which reports the actual outcome. Its text field holds up to 20
					// characters for ASCII submits and is empty otherwise.
					String receipt = "id:" + messageId + " sub:001 dlvrd:001 submit date:" + date + " done date:" + date
							+ " stat:DELIVRD err:000 text:" + (text.matches("\\p{ASCII}*") ? text.substring(0, Math.min(20, text.length())) : "");
					DeliverSm deliver = new DeliverSm();
					deliver.setSourceAddress(submit.getDestAddress());
					deliver.setDestAddress(submit.getSourceAddress());
					deliver.setEsmClass((byte) 0x04);
					deliver.setDataCoding((byte) 0);
					deliver.setRegisteredDelivery((byte) 0);
					byte[] bytes = receipt.getBytes(StandardCharsets.US_ASCII);
					deliver.setShortMessage(bytes);
					deliver.setMsglength((short) bytes.length);
					ctx.channel().writeAndFlush(deliver);
				});
			}
		}
	}
}
