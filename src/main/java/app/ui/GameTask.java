/*
 * Runs bidding and play requests for one seat on short-lived threads and reports each outcome to
 * an Android Handler as a Message. postRequest or postRequestSync queues an integer request code,
 * stores the handler and starts a thread on run, which takes one code and dispatches it under the
 * shared lock. Most replies echo the request code in what and carry details in arg1, arg2 or obj.
 * The handler field is overwritten on every post.
 */
package app.ui;

import android.os.Handler;
import android.os.Message;

import app.util.BridgeDbAdapter;
import bridge.bidding.BidSelector;
import net.syribex.android.bridge.BridgeApp;

public final class GameTask extends BidSelector implements Runnable
{
    public final BridgeDbAdapter queue = new BridgeDbAdapter();
    public final Object lock = new Object();

    public byte seat;
    public Handler handler;
    // Number of the last request sent to the server for this table; replies carry it back.
    public int requestId;

    public GameTask(final byte seat)
    {
        super(seat);
    }

    // Handles one queued request and reports the outcome to the handler.
    @Override
    public final void run()
    {
        final Integer message = (Integer) queue.take();
        // A null from the queue means there is nothing to handle, so the thread ends without
        // replying.
        if (message == null)
            return;

        int req = message.intValue();
        // Holding lock keeps requests from running at the same time; postRequestSync takes the
        // same lock while queueing.
        synchronized (lock)
        {
            if (req == 1001)
                sendDelayedState();
            else if (req == 1002)
                sendResult();
            else if (req == 1005)
            {
                final Message res = Message.obtain();
                res.what = 1005;
                handler.sendMessage(res);
            }
            else if (req == 1003)
            {
                // Waits endTurnDelay milliseconds before replying; a negative value skips the
                // wait, and an interrupt only cuts it short.
                final long delay = BridgeApp.endTurnDelay;
                if (delay >= 0)
                    try
                    {
                        Thread.sleep(delay);
                    }
                    catch (InterruptedException ignored)
                    {
                    }
                
                final Message res = Message.obtain();
                res.what = 1003;
                handler.sendMessage(res);
            }
            else if (req == 1004)
            {
                final byte position = this.position;
                // arg1 carries the position read before this check; arg2 is 1 when
                // canMakeTricks(seat) is true, else 0.
                boolean success = canMakeTricks(this.seat);
                
                final Message res = Message.obtain();
                res.what = 1004;
                res.arg1 = position;
                res.arg2 = success?1:0;
                handler.sendMessage(res);
            }
            else if (req == 1006)
            {
                // The remaining tricks are 13 minus the current round (round 5 gives 8). If the
                // current player has the opposite parity, or those tricks cannot be made, a card
                // is played through sendResult instead of replying 1006.
                if (cards.isOppositeParity(cards.currentPlayer())
                        || !canMakeTricks((byte) (13 - cards.currentRound())))
                {
                    sendResult();
                    return;
                }

                final Message res = Message.obtain();
                res.what = 1006;
                res.arg1 = 13 - cards.currentRound();
                res.arg2 = 0;
                handler.sendMessage(res);
            }
        }
    }

    public final void sendDelayedState()
    {
        try
        {
            // Waits one second, then runs loadState and checkSequence in that order before
            // selectBid.
            Thread.sleep(1000);
        }
        catch (final InterruptedException ignored)
        {
        }

        loadState();

        checkSequence();

        final Message res = Message.obtain();

        res.what = 1001;
        res.arg1 = selectBid();
        // The description is attached only when forced is set, and forced is cleared after
        // sending, so it applies to one bid.
        res.obj = forced ? description : null;

        // A bid the cards reject is replaced by 99 and sent without a description.
        if (!cards.isLegalBid((byte) res.arg1))
        {
            res.arg1 = 99;
            res.obj = null;
        }

        handler.sendMessage(res);
        forced = false;
    }

    public final void sendResult()
    {
        final byte card = choosePlay();

        // Sends nothing when there is no handler or choosePlay returns -1.
        if ((handler == null) || (card == -1))
            return;

        final Message res = Message.obtain();

        res.what = 1002;
        res.arg1 = card;
        res.arg2 = position;

        handler.sendMessage(res);
    }

    public final void postRequest(final int message, final Handler handler)
    {
        queue.put(message);
        this.handler = handler;
        new Thread(this).start();
    }

    /**
     * Does the same as postRequest but queues while holding lock, so it waits until run has
     * finished any request it is handling.
     */
    public final void postRequestSync(final int message, final Handler handler)
    {
        synchronized (lock)
        {
            queue.put(message);
            this.handler = handler;
            new Thread(this).start();
        }
    }
}
