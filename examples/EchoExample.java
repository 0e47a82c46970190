/*
 * Starts the VM without a debugger and initializes the channel manager with handlers that print
 * the peer's channel events and channel 0's normal messages. It then opens channel 1, listens on
 * it, sends two messages, waits for two replies, and deletes the channel before shutting the
 * manager down.
 */
import com.oracle.cvm.channel.VM;
import com.oracle.cvm.channel.VMChannel;
import com.oracle.cvm.channel.VMChannelManager;
import com.oracle.cvm.channel.VMChannelManagerFactory;
import com.oracle.cvm.channel.VMControlHandler;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the VM, opens channel 1, sends two messages on it and prints what comes back.
 */
public class EchoExample {
    public static void main(String[] args) throws Exception {
        // Port 0 launches plain "cvm EchoExample"; a nonzero port would add the -Xdebug and jdwp
        // agent options.
        VM.runOnDebugPort(0, "EchoExample");

        VMChannelManager manager = VMChannelManagerFactory.getChannelManager();
        manager.init(new VMControlHandler() {
            public void channelCreated(VMChannel channel) {
                System.out.println("peer created " + channel);
            }

            public void channelDeleted(VMChannel channel) {
                System.out.println("peer deleted " + channel);
            }
        }, message -> System.out.println("channel 0: " + message));

        CountDownLatch received = new CountDownLatch(2);
        VMChannel channel = manager.getChannel(1);
        // Listening must start before sending, since a channel that does not listen rejects
        // sendMessage with NoListenerException.
        channel.startListening(message -> {
            System.out.println("received: " + new String(message.getBody().getData()));
            received.countDown();
        });
        channel.sendMessage("Hello".getBytes());
        channel.sendMessage(channel.newMessage(0, "Goodbye".getBytes()));
        // The await result is ignored, so cleanup runs after 5 seconds even if fewer than two
        // replies came.
        received.await(5, TimeUnit.SECONDS);

        manager.deleteChannel(channel);
        manager.terminate();
        // The channels' and the VM's threads are not daemons.
        System.exit(0);
    }
}
