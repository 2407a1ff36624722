// Stand-in for the RocketMQ broker used by the gateway's tests (not the gateway's own code).
package stub.rocketmq;

import com.alibaba.rocketmq.broker.BrokerController;
import com.alibaba.rocketmq.common.BrokerConfig;
import com.alibaba.rocketmq.common.MQVersion;
import com.alibaba.rocketmq.common.MixAll;
import com.alibaba.rocketmq.common.namesrv.NamesrvConfig;
import com.alibaba.rocketmq.namesrv.NamesrvController;
import com.alibaba.rocketmq.remoting.netty.NettyClientConfig;
import com.alibaba.rocketmq.remoting.netty.NettyServerConfig;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.alibaba.rocketmq.store.config.MessageStoreConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Starts a name server and one master broker in this JVM on 127.0.0.1, with an empty store.
 * Usage: BrokerStub [broker.properties]. Stop it by killing the process.
 */
public class BrokerStub {
    public static void main(String[] args) {
        try {
            start(args.length > 0 ? args[0] : "broker.properties");
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    static void start(String settings) throws Exception {
        // The stock start scripts set this. Without it requests carry version 0, the name server
        // reads the broker's registration in an older format and no topic gets a route.
        System.setProperty(RemotingCommand.RemotingVersionKey, Integer.toString(MQVersion.CurrentVersion));

        Properties p = new Properties();
        try (InputStream in = new FileInputStream(settings)) {
            p.load(in);
        }
        int namesrvPort = Integer.parseInt(p.getProperty("namesrvPort"));
        int brokerPort = Integer.parseInt(p.getProperty("brokerPort"));
        // A relative store path is taken from the settings file's folder.
        File store = new File(p.getProperty("storePathRootDir"));
        if (!store.isAbsolute()) store = new File(new File(settings).getAbsoluteFile().getParentFile(), store.getPath());

        NamesrvConfig nsConfig = new NamesrvConfig();
        nsConfig.setKvConfigPath(store + "/namesrv/kvConfig.json");
        NettyServerConfig nsNetty = new NettyServerConfig();
        nsNetty.setListenPort(namesrvPort);
        NamesrvController namesrv = new NamesrvController(nsConfig, nsNetty);
        if (!namesrv.initialize()) throw new IllegalStateException("name server init failed");
        namesrv.start(); // fails if the port is taken, before the store of a running stub is touched
        delete(store); // every start begins with no messages

        // Other keys of the settings file go to the setters of the same name.
        BrokerConfig brokerConfig = new BrokerConfig();
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        MixAll.properties2Object(p, brokerConfig);
        MixAll.properties2Object(p, storeConfig);
        brokerConfig.setNamesrvAddr("127.0.0.1:" + namesrvPort);
        storeConfig.setStorePathRootDir(store.getPath());
        storeConfig.setStorePathCommitLog(store + "/commitlog");
        storeConfig.setHaListenPort(brokerPort + 1);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(brokerPort);
        BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        if (!broker.initialize()) throw new IllegalStateException("broker init failed");
        broker.start();

        System.out.println("broker ready: namesrv 127.0.0.1:" + namesrvPort + ", broker " + broker.getBrokerAddr());
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }
}
