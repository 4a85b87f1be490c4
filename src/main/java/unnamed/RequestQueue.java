/*
 * Runs queued requests one at a time, in the order they were queued, on a worker thread that the
 * constructor starts. Any thread can call the synchronized request methods. Each one appends to
 * four parallel vectors and wakes the worker. The worker removes the head entry under the same
 * lock and does the slow MidGame call outside it, so callers never wait on the network. Arguments
 * travel as bar-separated strings that each worker branch takes apart again. Results go to the
 * request's GameLogic, but only while the queue is not stopped.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Runs network and storage requests one at a time on its own thread, in the order they were
 * queued, and reports each result to the caller's GameLogic.
 */
public final class RequestQueue implements Runnable {
    /**
     * Checked after each blocking MidGame call, so once stop runs no further callback fires and
     * the loop ends.
     */
    private volatile boolean stopped;
    /**
     * These tags are compared by identity in run, so only these exact instances select a branch;
     * an equal but separately created Integer would match none.
     */
    private static final Integer OP_FETCH_DATA = new Integer(-1);
    private static final Integer OP_GET_NICKNAME = new Integer(-2);
    private static final Integer OP_SET_NICKNAME = new Integer(-3);
    private static final Integer OP_RATE_GAME = new Integer(-4);
    private static final Integer OP_RECOMMEND_GAMES = new Integer(-5);
    private static final Integer OP_AUTHENTICATE = new Integer(-6);
    private static final Integer OP_GET_USER_STATS = new Integer(-7);
    private static final Integer OP_POST_SCORE = new Integer(-8);
    /**
     * Static, so request ids are shared by every instance. Pre-increment makes the first id 1.
     */
    private static int requestCounter = 0;
    // Parallel queues: operation, callback, argument and request id share an index
    private Vector opQueue;
    private Vector callbackQueue;
    private Vector argQueue;
    private Vector idQueue;

    /**
     * Queues with a null argument; the worker reports the name when the lookup result is positive,
     * and the raw result otherwise.
     */
    public final synchronized void requestNickname(GameLogic callback) {
        opQueue.addElement(this.OP_GET_NICKNAME);
        this.callbackQueue.addElement(callback);
        this.argQueue.addElement(null);
        this.idQueue.addElement(new Integer(++(this.requestCounter)));
        // Called while holding the lock, so a worker woken from wait sees all four new elements
        // together.
        this.notify();
    }

    public final synchronized void requestRecommendations(GameLogic callback) {
        opQueue.addElement(this.OP_RECOMMEND_GAMES);
        this.callbackQueue.addElement(callback);
        this.argQueue.addElement(null);
        this.idQueue.addElement(new Integer(++(this.requestCounter)));
        this.notify();
    }

    /**
     * An empty view or "GLOBAL_VIEW" makes the worker report the stats as global.
     */
    public final synchronized void requestUserStats(String view, GameLogic callback) {
        opQueue.addElement(this.OP_GET_USER_STATS);
        this.callbackQueue.addElement(callback);
        this.argQueue.addElement(view);
        this.idQueue.addElement(new Integer(++(this.requestCounter)));
        this.notify();
    }

    /**
     * Packed as "name|extra". The worker splits at the last bar, so bars inside the name stay with
     * it. With an empty name and extra "x" the string is "|x"; its bar is at index 0, so the
     * worker keeps the whole string as the name.
     */
    public final synchronized void requestLogin(String name, String extra, GameLogic callback) {
        opQueue.addElement(this.OP_AUTHENTICATE);
        this.callbackQueue.addElement(callback);
        if (extra != null) {
            name = new StringBuffer().append(name).append('|').append(extra).toString();
        }

        this.argQueue.addElement(name);
        this.idQueue.addElement(new Integer(++(this.requestCounter)));
        this.notify();
    }

    /**
     * Returns this request's id: the lock is still held, so the counter can't move between the
     * increment and the return. Example: score 50, null name, extra "k" gives "50||k", which the
     * worker reads as score 50, name "" and extra "k".
     */
    public final synchronized int submitScore(int score, String name, String extra, GameLogic callback) {
        opQueue.addElement(this.OP_POST_SCORE);
        this.callbackQueue.addElement(callback);
        if (name == null) {
            name = "";
        }

        if (extra != null) {
            // Sent as "score|name|extra"; the worker splits at the first two bars.
            name = new StringBuffer().append(name).append('|').append(extra).toString();
        }

        name = new StringBuffer().append(String.valueOf(score)).append('|').append(name).toString();
        this.argQueue.addElement(name);
        this.idQueue.addElement(new Integer(++(this.requestCounter)));
        this.notify();
        return this.requestCounter;
    }

    public final synchronized void requestTopScores(String name, int listId, GameLogic callback) {
        opQueue.addElement(this.OP_FETCH_DATA);
        this.callbackQueue.addElement(callback);
        // Packed as "name|listId", for example "bob|3"; the worker splits at the first bar and
        // parses the rest as the list number.
        String arg = new StringBuffer().append(name).append('|').append(String.valueOf(listId)).toString();
        this.argQueue.addElement(arg);
        this.idQueue.addElement(new Integer(++(this.requestCounter)));
        this.notify();
    }

    public final synchronized void requestRateGame(int entry, String detail, GameLogic callback) {
        opQueue.addElement(this.OP_RATE_GAME);
        this.callbackQueue.addElement(callback);
        // Only the entry number goes into the argument, so the worker finds no bar and rates with
        // a null detail.
        String arg = Integer.toString(entry);
        this.argQueue.addElement(arg);
        this.idQueue.addElement(new Integer(++(this.requestCounter)));
        this.notify();
    }

    public final void run() {
        while (!this.stopped) {
            Integer op;
            GameLogic callback;
            String arg;
            int value;
            synchronized (this) {
                // The loop re-checks the queue after each wake, so a notify from stop on an empty
                // queue returns here instead of reading a missing element.
                while (this.opQueue.size() == 0) {
                    try {
                        this.wait();
                    } catch (InterruptedException ignored) {
                    }

                    if (this.stopped) {
                        return;
                    }
                }

                // All four heads are read and removed under one lock, which keeps the vectors
                // aligned index for index.
                op = (Integer) this.opQueue.elementAt(0);
                callback = (GameLogic) this.callbackQueue.elementAt(0);
                arg = (String) this.argQueue.elementAt(0);
                // Holds the request id for now; the branches below reuse this variable for their
                // own result codes.
                value = ((Integer) this.idQueue.elementAt(0)).intValue();
                this.opQueue.removeElementAt(0);
                this.callbackQueue.removeElementAt(0);
                this.argQueue.removeElementAt(0);
                this.idQueue.removeElementAt(0);
            }

            int num;
            // Identity comparison against the tag constants.
            if (op == this.OP_FETCH_DATA) {
                this.loadNickname(callback);
                String name = null;
                DataInputStream input = null;
                num = arg.indexOf("|");
                name = arg.substring(0, num);
                int listId = Integer.parseInt(arg.substring(num + 1));
                input = MidGame.getHighScores(listId, 10, name);
                if (input != null) {
                    MidGame scores = new MidGame();
                    // A negative count from readEntries, like a null stream, ends in
                    // onRanksFailed.
                    num = scores.readEntries(input);
                    if (num > -1 && !this.stopped) {
                        callback.onRanksReceived(scores, name, listId);
                        // Skips the failure callback below once ranks were delivered.
                        continue;
                    }
                }

                if (!this.stopped) {
                    callback.onRanksFailed();
                }
            } else if (op == this.OP_GET_NICKNAME) {
                StringBuffer buffer = new StringBuffer();
                // The lookup writes the nickname into the buffer; a positive result counts as
                // success.
                value = MidGame.lookupUserProp("nickname", buffer);
                if (!this.stopped) {
                    if (value > 0) {
                        callback.onLoginSuccess(buffer.toString());
                    } else {
                        callback.onLoginResult(value);
                    }
                }
            } else if (op == this.OP_SET_NICKNAME) {
                // Stores the nickname and reports nothing back.
                MidGame.setUserProp("nickname", arg);
            } else if (op == this.OP_RECOMMEND_GAMES) {
                HttpConnection connection = null;
                this.loadNickname(callback);
                Vector games = null;
                DataOutputStream output = null;
                DataInputStream input = null;

                // Sends the command name after openRequest. The reply starts with a status int; a
                // positive status is followed by a count and that many UTF strings. A non-positive
                // status or any exception leaves games null, which reports onFriendsFailed.
                try {
                    connection = MidGame.openConnection();
                    output = MidGame.openRequest(connection, 1);
                    output.writeUTF("M7RecommendGame");
                    input = MidGame.readResponse(connection);
                    if (input.readInt() > 0) {
                        num = input.readInt();
                        games = new Vector(num);

                        for (int i = 0; i < num; ++i) {
                            games.addElement(input.readUTF());
                        }
                    }
                } catch (Exception e) {
                    games = null;
                } finally {
                    // Output, input and connection are closed in turn, and each IOException is
                    // ignored, so a failed close never skips the next one.
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException ignored) {
                        }
                    }

                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException ignored) {
                        }
                    }

                    if (connection != null) {
                        try {
                            connection.close();
                        } catch (IOException ignored) {
                        }
                    }

                }

                if (!this.stopped) {
                    if (games == null) {
                        callback.onFriendsFailed();
                    } else {
                        callback.onFriendsReceived(games);
                    }
                }
            } else if (op == this.OP_GET_USER_STATS) {
                HttpConnection connection = null;
                this.loadNickname(callback);
                Hashtable stats = null;
                num = 0;
                DataOutputStream output = null;
                DataInputStream input = null;

                try {
                    connection = MidGame.openConnection();
                    output = MidGame.openRequest(connection, 1);
                    output.writeUTF("M7GetUserStats");
                    // The view is sent after the command. A positive reply gives a count of key
                    // and value string pairs.
                    output.writeUTF(arg);
                    input = MidGame.readResponse(connection);
                    if (input.readInt() > 0) {
                        num = input.readInt();
                        stats = new Hashtable(num);

                        for (int i = 0; i < num; ++i) {
                            stats.put(input.readUTF(), input.readUTF());
                        }
                    }
                } catch (Exception e) {
                    stats = null;
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException ignored) {
                        }
                    }

                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException ignored) {
                        }
                    }

                    if (connection != null) {
                        try {
                            connection.close();
                        } catch (IOException ignored) {
                        }
                    }

                }

                // A failure or an empty table produces no callback at all, so the caller hears
                // nothing for that request.
                if (!this.stopped && stats != null && stats.size() != 0) {
                    boolean global = false;
                    if (arg.equals("") || arg.equals("GLOBAL_VIEW")) {
                        global = true;
                    }

                    callback.onStatsReceived(stats, global);
                }
            } else if (op == this.OP_POST_SCORE) {
                this.loadNickname(callback);
                StringBuffer response = new StringBuffer();
                String extra = null;
                // Example "50|bob|k": num 2, secondIndex 6, score 50, name "bob", extra "k". With
                // "50|bob", secondIndex is -1 and the whole tail is the name.
                num = arg.indexOf("|");
                int secondIndex = arg.indexOf("|", num + 1);
                value = Integer.parseInt(arg.substring(0, num));
                String name;
                if (secondIndex != -1) {
                    name = arg.substring(num + 1, secondIndex);
                    extra = arg.substring(secondIndex + 1);
                } else {
                    name = arg.substring(num + 1);
                }

                // A status of zero or more counts as accepted and is passed on with the response
                // text.
                int status = MidGame.addHighScore(value, name, extra, response);
                if (!this.stopped) {
                    if (status >= 0) {
                        callback.onScoreSubmitted(status, response.toString());
                    } else {
                        callback.onScoreFailed();
                    }
                }
            } else if (op == this.OP_AUTHENTICATE) {
                String extra = null;
                num = arg.lastIndexOf('|');
                String name = arg;
                if (num > 0) {
                    name = arg.substring(0, num);
                    extra = arg.substring(num + 1);
                }

                StringBuffer response = new StringBuffer();
                // A positive result sends the name and response text to onLoginMessage; otherwise
                // the text and code go to onRegisterResult.
                value = MidGame.registerUser(name, extra, response);
                if (!this.stopped) {
                    arg = response.toString();
                    if (value > 0) {
                        callback.onLoginMessage(name, arg);
                    } else {
                        callback.onRegisterResult(arg, value);
                    }
                }
            } else if (op == this.OP_RATE_GAME) {
                String detail = null;
                this.loadNickname(callback);
                num = arg.indexOf("|");
                // An argument such as "3|x" yields entry 3 and detail "x"; without a bar the whole
                // string is the entry number.
                if (num != -1) {
                    value = Integer.parseInt(arg.substring(0, num));
                    detail = arg.substring(num + 1);
                } else {
                    value = Integer.parseInt(arg);
                }

                // A result of zero or less reports failure; success passes back the rated entry
                // number.
                num = MidGame.rateGame(value, detail);
                if (!this.stopped) {
                    if (num <= 0) {
                        callback.onLevelInfoFailed();
                    } else {
                        callback.onLevelInfoReceived(value);
                    }
                }
            }
        }

    }

    // Reads the stored nickname; the value is not used further
    private void loadNickname(GameLogic callback) {
        StringBuffer buffer = new StringBuffer();
        int result = MidGame.lookupUserProp("nickname", buffer);
        // The stopped flag is checked before the result is used, as in the other branches.
        if (!this.stopped && result > 0) {
            buffer.toString();
        }

    }

    /**
     * The flag is set before locking, so a worker busy with a request drops its callback and exits
     * at the loop test. A waiting worker is woken by the notify and returns.
     */
    public final void stop() {
        this.stopped = true;
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Hands the midlet and name to MidGame in the same way the constructor does, without creating
     * a queue or thread.
     */
    public static void storeLanguage(MIDlet midlet, String name) {
        MidGame.attachMidlet(midlet, name);
    }

    public RequestQueue(MIDlet midlet, String name) {
        // The vectors are created before the thread starts, so the worker never sees them null.
        this.opQueue = new Vector();
        this.callbackQueue = new Vector();
        this.argQueue = new Vector();
        this.idQueue = new Vector();
        this.stopped = false;
        MidGame.attachMidlet(midlet, name);
        (new Thread(this)).start();
    }
}
