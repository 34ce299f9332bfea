/*
 * Keeps a five-entry high-score table and level progress in MIDP record stores, through one lazily
 * created instance. The constructor runs loadRecords, which creates each of the three stores with
 * an empty record 1 when it has no records, or reads the saved level, game state and scores back
 * from them. addScore reorders the parallel names and scores arrays, then calls saveScores, which
 * rewrites record 1 of the score store; saveLevel rewrites record 1 of the region-1 level store.
 * Both writers open their stores without create, so they rely on loadRecords having run, which
 * getInstance ensures. Game state is shared through static GameMidlet fields and the midlet's
 * savedLevel.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class ScoreStore {
    /**
     * The midlet whose savedLevel loadRecords fills in and saveLevel compares and updates.
     */
    private GameMidlet midlet;
    private static ScoreStore instance;
    /**
     * Number of filled score slots; held as a byte, so loadRecords casts the saved int back.
     */
    private byte count;
    /**
     * Parallel to scores: slot i's name and score belong together, and a null name marks an empty
     * slot.
     */
    public String names[];
    /**
     * Reset to empty by the constructor; TextScreen prefills its field from it only when it is
     * non-empty.
     */
    public static String playerName = "";
    public int scores[];

    /**
     * Writes unlockedLevel to the region-1 level store only when it is above savedLevel, and prints and
     * swallows any failure. The store is opened without create, so loadRecords must already have
     * created it and its record 1.
     */
    public final synchronized void saveLevel() {
        // Nothing is written unless progress has advanced; an equal level also returns here.
        if (GameMidlet.unlockedLevel <= midlet.savedLevel) {
            return; 
        }
        RecordStore rec = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(bos);
        try {
            if (GameMidlet.unlockedLevel >= midlet.savedLevel) {
                ds.writeInt(GameMidlet.unlockedLevel);
                midlet.savedLevel = GameMidlet.unlockedLevel;
            }
            byte b[] = bos.toByteArray();
            rec = RecordStore.openRecordStore("Ramayan_region1_levels", false);
            rec.setRecord(1, b, 0, b.length);
        } catch (Exception ex) {
            System.out.println("exception in save");
        } finally {
            try {
                ds.close();
            } catch (Exception ex) { }
            if (rec != null) {
                try {
                    rec.closeRecordStore();
                } catch (Exception ex) { }
            }
        }
    }

    /**
     * Record layout, read back by loadRecords in the same order: int count, boolean canSave, int
     * level, int totalScore, int unlockedLevel. Then comes a UTF name and a UTF decimal score for each
     * non-null slot. count must equal the number of pairs written, since loading reads exactly
     * count pairs.
     */
    public final synchronized void saveScores() {
        RecordStore rs = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(bos);
        try {
            ds.writeInt(count);
            ds.writeBoolean(GameMidlet.canSave);
            ds.writeInt(GameMidlet.gameLevel);
            ds.writeInt(GameMidlet.totalScore);
            ds.writeInt(GameMidlet.unlockedLevel);
            for (int i = 0; i < 5; i++) {
                if (names[i] != null) {
                    ds.writeUTF(names[i]);
                    ds.writeUTF(Integer.toString(scores[i]));
                }
            }
            byte b[] = bos.toByteArray();
            // Opened without create, so loadRecords must already have made the store and its
            // record 1; otherwise setRecord fails and the error is rethrown.
            rs = RecordStore.openRecordStore("Ramayan_score", false);
            rs.setRecord(1, b, 0, b.length);
        } catch (Throwable ex) {
            // Passes the throwable on unchanged, so checked record-store exceptions reach the
            // caller without a throws clause; addScore catches them.
            throw rethrow(ex);
        } finally {
            try {
                ds.close();
            } catch (Exception ex) { }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex) { }
            }
        }
    }

    /**
     * Loads at once, so the stores exist and the table and GameMidlet state are restored before
     * getInstance returns.
     */
    private ScoreStore(GameMidlet inMidlet) {
        count = 0;
        names = new String[5];
        scores = new int[5];
        playerName = "";
        midlet = inMidlet;
        loadRecords();
    }

    /**
     * Only the first call's midlet is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static synchronized ScoreStore getInstance(GameMidlet inMidlet) {
        if (instance == null) {
            instance = new ScoreStore(inMidlet);
        }
        return instance;
    }

    /**
     * Sorts the filled slots by score, highest first, then adds the entry. When all five are
     * taken, the new score replaces slot 4 only if strictly higher, and moves up to its place.
     * When not full, an exact name-and-score duplicate is skipped.
     */
    public final synchronized void addScore(String name, int score) {
        // Counts the leading filled slots, stopping at the first null or at 5 so names[5] is never
        // read; for example [A, B, null, ...] gives 2.
        byte index = 0;
        while (names[index] != null && ++index != 5) ;
        byte i;
        // Exchange sort over the filled prefix, highest score first.
        for (i = 0; i < index - 1; i++) {
            for (int j = i + 1; j < index; j++) {
                if (scores[j] > scores[i]) {
                    int temp = scores[i];
                    scores[i] = scores[j];
                    scores[j] = temp;
                    String s = names[i];
                    names[i] = names[j];
                    names[j] = s;
                }
            }
        }
        count = index;
        boolean exists = false;
        // Example: with scores 50, 40, 30, 20, 10 a new 25 replaces the 10, then swaps past 20 and
        // stops below 30, giving 50, 40, 30, 25, 20.
        if (count == 5 && score > scores[4]) {
            names[4] = name;
            scores[4] = score;
            // Moved up to its place, so slot 4 holds the lowest again.
            for (i = 4; i > 0 && scores[i] > scores[i - 1]; i--) {
                int temp = scores[i];
                scores[i] = scores[i - 1];
                scores[i - 1] = temp;
                String s = names[i];
                names[i] = names[i - 1];
                names[i - 1] = s;
            }
        } else if (count < 5) {
            // A new entry goes at index count without sorting; the next addScore or load puts it
            // in order.
            for (i = 0; i < 5; i++) {
                if (names[i] != null && names[i].equals(name) && scores[i] == score) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                names[count] = name;
                scores[count] = score;
                count++;
            }
        }
        // Runs even when the table did not change, such as a full table and a score no higher than
        // slot 4; saveScores exceptions, rethrown record-store ones included, are printed and
        // dropped.
        try {
            saveScores();
        } catch (Exception ex) {
            System.out.println("error in score save");
        }
    }

    public final boolean qualifiesForScore(int score) {
        byte index = 0;
        while (names[index] != null && ++index != 5) ;
        // False only when all five slots are filled and score does not beat slot 4: with scores[4]
        // = 10, a 10 fails and an 11 passes, and any score passes while a slot is free.
        if (index == 5 && score <= scores[index - 1]) {
            return false;
        }
        return true;
    }

    /**
     * Opens each store with create; a store with no records gets an empty record 1 so the later
     * setRecord(1, ...) calls have a record to replace. i counts progress steps and is printed
     * with any exception to show how far loading got.
     */
    private synchronized void loadRecords() {
        int i = 0;
        RecordStore rs = null;
        RecordStore record1 = null;
        RecordStore record2 = null;
        DataInputStream ds = null;
        i++;
        try {
            rs = RecordStore.openRecordStore("Ramayan_score", true);
            i++;
            record1 = RecordStore.openRecordStore("Ramayan_region1_levels", true);
            i++;
            record2 = RecordStore.openRecordStore("Ramayan_region2_levels", true);
            i++;
            if (record1.getNumRecords() == 0) {
                i++;
                record1.addRecord(null, 0, 0);
                i++;
            } else {
                byte b[] = record1.getRecord(1);
                i++;
                // An empty record 1, as added on first run, yields null from getRecord, leaving
                // savedLevel unchanged.
                if (b != null) {
                    ByteArrayInputStream bis = new ByteArrayInputStream(b);
                    i++;
                    ds = new DataInputStream(bis);
                    i++;
                    midlet.savedLevel = ds.readInt();
                }
            }
            if (record2.getNumRecords() == 0) {
                i++;
                record2.addRecord(null, 0, 0);
                i++;
            } else {
                byte b[] = record2.getRecord(1);
                if (b != null) {
                    i++;
                    ByteArrayInputStream bis = new ByteArrayInputStream(b);
                    ds = new DataInputStream(bis);
                    // Region 2 is read after region 1, so when both hold data its value is the one
                    // left in savedLevel.
                    midlet.savedLevel = ds.readInt();
                    i++;
                }
            }
            if (rs.getNumRecords() == 0) {
                rs.addRecord(null, 0, 0);
            } else {
                byte b[] = rs.getRecord(1);
                if (b != null) {
                    ByteArrayInputStream bis = new ByteArrayInputStream(b);
                    ds = new DataInputStream(bis);
                    // Fields are read in the order saveScores writes them; count sets how many
                    // name and score pairs follow.
                    count = (byte) ds.readInt();
                    GameMidlet.canSave = ds.readBoolean();
                    GameMidlet.gameLevel = ds.readInt();
                    GameMidlet.totalScore = ds.readInt();
                    GameMidlet.unlockedLevel = ds.readInt();
                    System.out.println("jordan..........." + GameMidlet.unlockedLevel);
                    byte remaining = count;
                    for (int j = 0; remaining-- > 0; j++) {
                        names[j] = ds.readUTF();
                        // Scores are stored as decimal strings and parsed back here.
                        scores[j] = Integer.parseInt(ds.readUTF());
                    }

                    // Same leading-slot count and descending sort as addScore, so a table that
                    // loads full has its lowest score in slot 4.
                    int loc = 0;
                    while (names[loc] != null && ++loc != 5) ;
                    for (int k = 0; k < loc - 1; k++) {
                        for (int l = k + 1; l < loc; l++) {
                            if (scores[l] > scores[k]) {
                                int temp = scores[k];
                                scores[k] = scores[l];
                                scores[l] = temp;
                                String s = names[k];
                                names[k] = names[l];
                                names[l] = s;
                            }
                        }
                    }

                }
            }
        } catch (Exception ex) {
            // A failure is printed with the step counter and otherwise ignored; fields already
            // read keep their new values.
            System.out.println("problem with reord storage" + ex + "line = " + i);
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (Exception ex) {
                    System.out.println("exception in record storage");
                }
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                    record1.closeRecordStore();
                    record2.closeRecordStore();
                } catch (Exception ex) { }
            }
        }
    }

    // Rethrows any throwable without declaring it on the caller.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
