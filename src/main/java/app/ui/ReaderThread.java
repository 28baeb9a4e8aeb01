package app.ui;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.util.Entity;
import app.util.PacketWriter;

/**
 * Background loop that, every 30 seconds while running is true, sends a one-int packet over the
 * current connection and prunes stale entries from ChatUser.users.
 */
public final class ReaderThread extends Thread {
    public BridgeConnection connection;

    public volatile boolean running = true;

    public ReaderThread(final BridgeConnection connection) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        while (running) {
            // Reads the field once so the null check and the send use the same connection even if
            // the field is reassigned meanwhile.
            final BridgeConnection current = this.connection;
            if (current != null) {
                byte[] packet = null;
                try {
                    // The packet body is the single int 6.
                    final PacketWriter writer = PacketWriter.create(4);
                    writer.writeInt(6);
                    packet = writer.buffer.toByteArray();
                }
                catch (final IOException e) {
                }
                current.sendBytes(packet);
            }

            final ConcurrentHashMap<?, ?> users = ChatUser.users;
            // Locks the map itself so other code synchronizing on it never sees the sweep half
            // done.
            synchronized (users) {
                // Drop entries older than 600 seconds that neither the room nor the session still knows.
                for (final Map.Entry<?, ?> entry : users.entrySet()) {
                    final Entity user = (ChatUser) entry.getValue();

                    // Whole seconds since creation, e.g. 650000 ms ago gives 650, which is past
                    // the 600 limit and gets checked.
                    final int ageSeconds = (int) ((System
                        .currentTimeMillis() - user.createdTime) / 1000L);

                    if (ageSeconds < 600) {
                        continue;
                    }

                    try {
                        if (connection != null) {
                            if (connection.room.get(user.id) != null) {
                                continue;
                            }
                            if (connection.session.isUserInAnyChannel(user.id)) {
                                continue;
                            }
                            // Entries are keyed by the user's id boxed as an Integer.
                            users.remove(Integer.valueOf(user.id));
                        }
                        else {
                            // Without a connection neither lookup can run, so the sweep stops and
                            // the remaining entries stay until the next pass.
                            break;
                        }
                    }
                    catch (final Exception e) {
                    }

                }
            }

            try {
                /* Wait 30 seconds */
                Thread.sleep(30000L);
            }
            catch (final InterruptedException e) {
                // An interrupt ends the thread even while running is still true.
                break;
            }
        }
    }
}
