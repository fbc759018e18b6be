/*
 * Saves and restores the game's state in three record stores, each holding one record, with load
 * and save choosing the store by the same index n. For each store the two switch statements must
 * read and write the same fields in the same order: the saved game with Game.levelStars as raw
 * bytes, three value, label and icon triples plus a done flag for each Menu.statValues row, or the
 * vibration flag. Every failure is swallowed, and an opened store is closed afterwards.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the game's state in record stores: store 0 the saved game, store 1 the top three of each
 * level and the cleared levels, store 2 the vibration setting. Each store holds one record.
 */
public final class Stores {
    /**
     * load and save index this array with n; an index outside 0 to 2 throws inside their try
     * blocks and is swallowed.
     */
    public static final String[] storeNames = {"BZP", "BZR", "BZS"};

    private Stores() {
    }

    /**
     * Reads store n into the fields; a store that does not exist leaves the defaults.
     */
    public static void load(int n) {
        RecordStore store = null;

        try {
            // Opened without creating, so a missing store throws and is caught, and the fields
            // keep their current values; record id 1 is the one save adds first.
            store = RecordStore.openRecordStore(storeNames[n], false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

            switch (n) {
                case 0:
                    Menu.hasSavedGame = in.readBoolean();
                    Game.savedLevel = in.readInt();
                    Game.savedScore = in.readInt();
                    Game.savedAvatar = in.readInt();
                    Game.savedName = in.readUTF();
                    // readFully fills the whole current Game.levelStars array, so its length must
                    // equal the length it had when saved.
                    in.readFully(Game.levelStars);
                    break;
                case 1:
                    // The row count comes from the current array, not the record. Example: with
                    // every label "AB", each row takes 3 × (4 + 2 + 2 + 4) + 1 = 37 bytes.
                    for (int i = 0; i < Menu.statValues.length; i++) {
                        for (int k = 0; k < 3; k++) {
                            Menu.statValues[i][k] = in.readInt();
                            Menu.statLabels[i][k] = in.readUTF();
                            Menu.statIcons[i][k] = in.readInt();
                        }

                        Menu.slotDone[i] = in.readBoolean();
                    }
                    break;
                default:
                    GameCanvas.vibrationEnabled = in.readBoolean();
                    break;
            }
        } catch (Exception e) {
        }

        // Reached whether or not reading failed; store is still null if opening threw.
        close(store);
    }

    /**
     * Writes the fields of store n into it.
     */
    public static void save(int n) {
        RecordStore store = null;

        try {
            // The record is built in memory before the store is opened, so a failure while writing
            // fields leaves the stored record unchanged.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            switch (n) {
                case 0:
                    out.writeBoolean(Menu.hasSavedGame);
                    out.writeInt(Game.savedLevel);
                    out.writeInt(Game.savedScore);
                    out.writeInt(Game.savedAvatar);
                    out.writeUTF(Game.savedName);
                    out.write(Game.levelStars);
                    break;
                case 1:
                    for (int i = 0; i < Menu.statValues.length; i++) {
                        for (int k = 0; k < 3; k++) {
                            out.writeInt(Menu.statValues[i][k]);
                            out.writeUTF(Menu.statLabels[i][k]);
                            out.writeInt(Menu.statIcons[i][k]);
                        }

                        out.writeBoolean(Menu.slotDone[i]);
                    }
                    break;
                default:
                    out.writeBoolean(GameCanvas.vibrationEnabled);
                    break;
            }

            byte[] data = bytes.toByteArray();
            // Creating is allowed here, so the first save of each store makes it.
            store = RecordStore.openRecordStore(storeNames[n], true);

            // In a new store addRecord returns id 1, the id that load reads and later saves
            // overwrite.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        }

        close(store);
    }

    /**
     * Deletes the store of that name.
     */
    public static void delete(String name) {
        try {
            // Takes a store name, such as an entry of storeNames; deleting an open or missing
            // store throws, and that is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
