/*
 * Writes motion sensor and location samples to a timestamped file under sense_motion on external
 * storage. When Config.binaryFile is set it writes binary records through a FileChannel, and
 * otherwise it writes tab-separated text. createWriter must succeed first, because every write
 * method returns at once while file is null. closeWriter writes the remaining blocks and a summary
 * of the magic number and three sample counts, then sets file to null. Records are staged in one
 * shared buffer, either a direct ByteBuffer or a StringBuilder chosen in the constructor, and the
 * block writers and a flushing writeKey push that buffer out and reset it.
 */
package obdatro;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.commonlib.utils.StackTraceLogger;
import com.elnonex.obdatro.serviceMotion.Config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MotionDataWriter {
    /**
     * File and directories to save the data.  The data is saved in a file in a directory
     * on sdcard whose name is sense_motion
     */
    private File file;
    private File storageDir;
    private File csvDir;
    Context context;

    private FileOutputStream outputStream;  // used to create channel
    private FileChannel channel;             // used for ByteBuffer
    private BufferedWriter writer;                     // used to write in delimited format
    private StringBuilder scratchBuffer = new StringBuilder(1024);

    private String marker = "1234567\n";

    /**
     * Allocates only one staging buffer, based on Config.binaryFile at construction: a 200 KB
     * direct ByteBuffer for binary output or a StringBuilder of 256 K characters for text. The
     * other buffer stays null, so the methods rely on the flag keeping the value it had here.
     */
    public MotionDataWriter(Context context) {
        super();
        this.context = context;
        file = null;
        writer = null;
        // The pattern gives names with second resolution, such as 20110630235959, so files made
        // within the same second need the numeric suffix.
        dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        calendar = Calendar.getInstance();
        if (Config.binaryFile) {
            byteBuffer = ByteBuffer.allocateDirect(200 * 1024);
        } else {
            textBuffer = new StringBuilder(256 * 1024);
        }
    }

    boolean mediaReadable = false;
    boolean mediaWritable = false;
    boolean mediaChecked = false;

    /**
     * Refreshes both media flags from the external storage state. It returns true only when
     * storage is mounted read-write; MEDIA_MOUNTED_READ_ONLY sets readable but returns false.
     */
    public boolean isMediaAvailable() {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mediaWritable = true;
            mediaReadable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mediaReadable = true;
            mediaWritable = false;
        } else {
            mediaWritable = false;
            mediaReadable = false;
        }
        return (mediaReadable && mediaWritable);

    }

    /*
     * create a writer for a file on sdcard.
     * Use date to create a unique file name.
     * If file name is not unique in a second add a units count, e.g. SM20110630235959_2.txt for
     * the third file in one second.
     */
    private Calendar calendar;
    private SimpleDateFormat dateFormat;

    private ByteBuffer byteBuffer;
    private StringBuilder textBuffer;

    /**
     * Returns true at once if a file is already open, so repeated calls keep the same file.
     * Otherwise it needs a writable external storage root and a writable sense_motion directory,
     * creating the directory if needed, and it returns false with no file open when any step
     * fails.
     */
    public boolean createWriter() // creates a calendar and time based file name
    {
        String path;

        if (file != null) return true;
        // The clock is read once, so all ten candidate names share one timestamp.
        calendar.setTimeInMillis(System.currentTimeMillis());
        path = Environment.getExternalStorageDirectory().getPath();
        if (LogMsg.Mask.UnfrequentMsg.log) Log.d("StorageCard", "createWriter " + path);
        storageDir = new File(path);
        if (!storageDir.exists() || !storageDir.canWrite()) {
            if (LogMsg.Mask.ErrorMsg.log) Log.e("StorageCard", "ERROR, /sdcard path not available");
        } else {
            csvDir = new File(storageDir.getAbsolutePath() + "/sense_motion");
            if (LogMsg.Mask.UnfrequentMsg.log)
                Log.d("StorageCard", "before testDir name = " + csvDir.getName() + " total space = " + csvDir.getUsableSpace());
            if (!csvDir.exists()) {
                if (LogMsg.Mask.UnfrequentMsg.log) Log.d("StorageCard", "after testDir");
                // The result of mkdir is not checked; the exists and canWrite test below decides.
                csvDir.mkdir();
            }

            if (!csvDir.exists() || !csvDir.canWrite()) {
                if (LogMsg.Mask.ErrorMsg.log)
                    Log.e("StorageCard", "ERROR, unable to write to /sdcard/test_folder");
            } else {
                /*
                 * file name is SM + date and time + relative number
                 */
                int count = 0;
                // Tries suffixes _0 to _9, such as SM20110630235959_0.txt and then _1. After the
                // loop, file is the first free name, or _9 when all ten exist.
                do {
                    String fileName;
                    file = null;
                    if (Config.binaryFile) {
                        fileName = "SM" +
                                dateFormat.format(calendar.getTime()) +
                                "_" +
                                count +
                                ".bin";
                    } else {
                        fileName = "SM" +
                                dateFormat.format(calendar.getTime()) +
                                "_" +
                                count + ".txt";
                    }
                    file = new File(csvDir.getAbsolutePath() + "/" + fileName);
                    count++;
                } while ((file.exists()) && (count < 10));
                // When all ten names exist, no file is opened and false is returned.
                if (file.exists()) {
                    if (LogMsg.Mask.ErrorMsg.log) Log.e("StorageCard", "can not create unique file");
                    file = null;
                    return false;
                }
                if (Config.binaryFile) {
                    outputStream = null;
                    try {
                        // In binary mode, opening the stream creates the file; a
                        // FileNotFoundException leaves outputStream null, and file is then set to
                        // null below.
                        outputStream = new FileOutputStream(file);
                    } catch (FileNotFoundException e) {
                        if (LogMsg.Mask.ErrorMsg.log) {
                            Log.e("StorageCard", "error creating fileoutputstream");
                            StackTraceLogger.getStackTraceString(e, "StorageCard");
                        }
                    }
                    if (outputStream != null) {
                        // writeBlock, writeLocBlock and closeWriter all write through this
                        // channel.
                        channel = outputStream.getChannel();
                    } else {
                        // Setting file to null here makes the final check return false.
                        file = null;
                    }
                } else {
                    try {
                        // The result of createNewFile is ignored; the exists and canWrite check
                        // below decides whether the file is usable.
                        file.createNewFile();
                    } catch (IOException e) {
                        if (LogMsg.Mask.ErrorMsg.log) {
                            Log.e("StorageCard", "error creating file", e);
                            StackTraceLogger.getStackTraceString(e, "StorageCard");
                        }
                        file = null;
                    }
                    if (file == null || !file.exists() || !file.canWrite()) {
                        if (LogMsg.Mask.ErrorMsg.log) Log.e("StorageCard", "error writing to file");
                        file = null;
                    } else {
                        try {
                            // The BufferedWriter holds up to 10 K characters before it writes
                            // through to the file; closeWriter flushes whatever remains.
                            writer = new BufferedWriter(new FileWriter(file), 10 * 1024);
                        } catch (FileNotFoundException e) {
                            if (LogMsg.Mask.ErrorMsg.log) {
                                StackTraceLogger.getStackTraceString(e, "StorageCard");
                            }
                            if (LogMsg.Mask.ToastMsgs.log) {
                                Toast toast = Toast.makeText(context, "Exception createWriter" + e.getMessage(), Toast.LENGTH_LONG);
                                toast.show();
                            }
                            file = null;
                        } catch (IOException e) {
                            if (LogMsg.Mask.ErrorMsg.log) {
                                StackTraceLogger.getStackTraceString(e, "StorageCard");
                            }
                            if (LogMsg.Mask.ToastMsgs.log) {
                                Toast toast = Toast.makeText(context, "Exception createWriter: " + e.getMessage(), Toast.LENGTH_LONG);
                                toast.show();
                            }
                            file = null;
                        }
                    }
                }
            }
        }
        // Success depends only on file being non-null, which every failure path above sets to
        // null.
        if (file == null)
            return false;
        else
            return true;

    }

    /*
     * save a summary block and close writer.
     */
    public void closeWriter(DataBlock<SensorSample> accelBlock,
                            DataBlock<SensorSample> gyroBlock,
                            DataBlock<LocationSample> locBlock) {
        // Returns without writing when no file is open, so a call after an earlier close does
        // nothing.
        if (file == null) return;
        if (LogMsg.Mask.UnfrequentMsg.log)
            Log.d("StorageCard", String.format("SDCardCSV closeWriter: writer"));
        // Remaining accelerometer and gyroscope samples are written only when their block is
        // non-empty. The location block is passed on whenever it exists, which also pushes out
        // anything already staged.
        if (accelBlock != null && accelBlock.getCount() != 0)
            writeBlock(accelBlock, accelBlock.getIndex());
        if (gyroBlock != null && gyroBlock.getCount() != 0)
            writeBlock(gyroBlock, gyroBlock.getIndex());
        if (locBlock != null) writeLocBlock(locBlock, locBlock.getIndex());

        // The summary and the close run under this object's lock, the same lock the synchronized
        // write methods take, so no block write can interleave with the close.
        synchronized (this) {
            if (Config.binaryFile) {
                try {
                    if (LogMsg.Mask.UnfrequentMsg.log)
                        Log.d("StorageCard", "SDCardCSV closingChannel limit = " +
                                byteBuffer.limit() + "position = " + byteBuffer.position());
                    // clear() sets the position to zero, so the summary record fills the buffer
                    // from the start. The record is four longs, 32 bytes: the magic number, then
                    // the accelerometer, gyroscope and location counts, with 0 for any null block.
                    byteBuffer.clear();
                    byteBuffer.putLong(MagicNumber);
                    if (accelBlock != null) {
                        byteBuffer.putLong(accelBlock.getCount());
                    } else {
                        byteBuffer.putLong(0);
                    }
                    if (gyroBlock != null) {
                        byteBuffer.putLong(gyroBlock.getCount());
                    } else {
                        byteBuffer.putLong(0);
                    }
                    if (locBlock != null) {
                        byteBuffer.putLong(locBlock.getCount());
                    } else {
                        byteBuffer.putLong(0);
                    }
                    byteBuffer.flip();
                    // force(false) pushes the file content to the storage device without requiring
                    // metadata, and this happens before the channel closes.
                    if (channel != null) {
                        channel.write(byteBuffer);
                        channel.force(false);
                        channel.close();
                    }
                    if (outputStream != null) outputStream.close();
                } catch (IOException e) {
                    if (LogMsg.Mask.ToastMsgs.log) {
                        Toast toast = Toast.makeText(context, "Exception closeWriter: " + e.getMessage(), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    e.printStackTrace(System.err);
                } finally {
                    // The binary file ends here even after a failed write: closing the stream also
                    // closes its channel, and the cleared file keeps the text path below from
                    // running.
                    file = null;
                    try {
                        if (outputStream != null) outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace(System.err);
                    }
                }
            }

            // Execution gets past this line only in text mode, because the binary branch always
            // sets file to null in its finally block.
            if (file == null) return;
            if (LogMsg.Mask.UnfrequentMsg.log)
                Log.d("StorageCard", "closeWriter before flush");
            try {
                // The text summary is one line: a tab, the magic number in decimal, then the three
                // counts, each led by a tab, and a newline. It is appended after any text already
                // staged.
                textBuffer.append('\t');
                textBuffer.append(MagicNumber);
                textBuffer.append('\t');
                if (accelBlock != null)
                    textBuffer.append(accelBlock.getCount());
                else
                    textBuffer.append(0);
                textBuffer.append('\t');
                if (gyroBlock != null)
                    textBuffer.append(gyroBlock.getCount());
                else
                    textBuffer.append(0);
                textBuffer.append('\t');
                if (locBlock != null)
                    textBuffer.append(locBlock.getCount());
                else
                    textBuffer.append(0);
                textBuffer.append('\n');
                // The staged text and the summary reach the writer in one append and are then
                // flushed and closed. The finally block closes the writer again, which
                // BufferedWriter allows.
                writer.append(textBuffer);
                writer.flush();
                writer.close();
            } catch (IOException e) {
                StackTraceLogger.getStackTraceString(e, "close file failed");
            } finally {
                // A failed append or flush still closes the writer and ends the file.
                file = null;
                try {
                    writer.close();
                } catch (IOException e) {
                    StackTraceLogger.getStackTraceString(e, "close file failed");
                }
            }
        }
    }

    /*
     * write a new block to sdcard.
     */
    public synchronized void writeBlock(DataBlock<SensorSample> block, int index) {
        if (file == null) { //can't write file
            if (LogMsg.Mask.ErrorMsg.log) Log.e("StorageCard", "writeBlock entry file == null");
            return;
        }
        if (LogMsg.Mask.Storage.log) Log.d("StorageCard", "writeBlock entry");
        // An index other than -1 is passed to the buffer's advance before draining; -1 skips that
        // step.
        if (index != -1)       //advance the block to index
            block.buffer.advance(index);
        if (Config.binaryFile) {
            int i;
            SensorSample sv;
            //binary
            while ((sv = block.buffer.poll()) != null) {        //write out to sdcard
                // Each binary sensor record is an int code, two longs for the system time and the
                // sensor timestamp, and then one float per value. For three values that is 4 + 8 +
                // 8 + 12 = 32 bytes. The poll loop empties the block's buffer.
                byteBuffer.putInt(sv.sensorCode);
                byteBuffer.putLong(sv.systemTimeMs);
                byteBuffer.putLong(sv.timestamp);
                for (i = 0; i < sv.values.length; ++i)
                    byteBuffer.putFloat(sv.values[i]);
            }
            try {
                byteBuffer.flip();          //toggles the position pointer and prepares for write
                // Bytes staged earlier by logMessage go to the file in this same write.
                channel.write(byteBuffer);
            } catch (IOException e) {
                if (LogMsg.Mask.ToastMsgs.log) {
                    Toast toast = Toast.makeText(context, "Exception writeBlock: " + e.getMessage(), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            // The buffer is cleared even after a failed write, so those bytes are dropped and the
            // next block starts at position zero.
            byteBuffer.clear(); // set position to zero and limit to capacity
        } else {
            int i;
            SensorSample sv;
            //string format
            while ((sv = block.buffer.poll()) != null) {    //write out to sdcard
                // Each text record is a tab-led line: code, system time, timestamp, each value and
                // then the sample's sequence. For example, code 1, times 1000 and 2000, values 0.5
                // and 9.8 and sequence 3 give "\t1\t1000\t2000\t0.5\t9.8\t3\n".
                textBuffer.append('\t');
                textBuffer.append(sv.sensorCode);
                textBuffer.append('\t');
                textBuffer.append(sv.systemTimeMs);
                textBuffer.append('\t');
                textBuffer.append(sv.timestamp);
                for (i = 0; i < sv.values.length; ++i) {
                    textBuffer.append('\t');
                    textBuffer.append(sv.values[i]);
                }
                textBuffer.append('\t');
                textBuffer.append(sv.sequence);
                textBuffer.append('\n');
            }
            try {
                // The writer buffers this text; it reaches the file when the BufferedWriter fills
                // or when closeWriter flushes it.
                writer.append(textBuffer);
            } catch (IOException e) {
                if (LogMsg.Mask.ToastMsgs.log) {
                    Toast toast = Toast.makeText(context, "Exception writeBlock: " + e.getMessage(), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            // The buffer is reset even after a failed append, so text staged earlier by writeKey
            // or logMessage is dropped together with the block.
            textBuffer.setLength(0);
        }
    }

    /*
     * write a new location block to sdcard.
     */
    public synchronized void writeLocBlock(DataBlock<LocationSample> block, int index) {
        if (file == null) { //can't write file
            if (LogMsg.Mask.ErrorMsg.log) Log.e("StorageCard", "writeBlockLocData entry file == null");
            return;
        }
        if (LogMsg.Mask.Storage.log) Log.d("StorageCard", "writeBlockLockData entry");
        if (index != -1)       //advance the block to index
            block.buffer.advance(index);
        if (Config.binaryFile) {
            int i;
            LocationSample lv;
            //binary
            while ((lv = block.buffer.poll()) != null) {        //write out to sdcard
                // Binary location records differ from sensor records: an int valid count, wall
                // time and GPS time as longs, then each value as an 8-byte double. Two values make
                // 4 + 8 + 8 + 16 = 36 bytes.
                byteBuffer.putInt(lv.validCount);
                byteBuffer.putLong(lv.wallTimeMs);
                byteBuffer.putLong(lv.gpsTimeMs);
                for (i = 0; i < lv.values.length; ++i)
                    byteBuffer.putDouble(lv.values[i]);
            }
            try {
                byteBuffer.flip();          //toggles the position pointer and prepares for write
                channel.write(byteBuffer);
            } catch (IOException e) {
                if (LogMsg.Mask.ToastMsgs.log) {
                    Toast toast = Toast.makeText(context, "Exception writeBlock: " + e.getMessage(), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            byteBuffer.clear(); // set position to zero and limit to capacity
        } else { //string format
            int i;
            LocationSample lv;
            while ((lv = block.buffer.poll()) != null) {    //write out to sdcard
                // Text location lines have no sequence column: valid count, wall time, GPS time
                // and then the values.
                textBuffer.append('\t');
                textBuffer.append(lv.validCount);
                textBuffer.append('\t');
                textBuffer.append(lv.wallTimeMs);
                textBuffer.append('\t');
                textBuffer.append(lv.gpsTimeMs);
                for (i = 0; i < lv.values.length; ++i) {
                    textBuffer.append('\t');
                    textBuffer.append(lv.values[i]);
                }
                textBuffer.append('\n');
            }
            try {
                writer.append(textBuffer);
            } catch (IOException e) {
                if (LogMsg.Mask.ToastMsgs.log) {
                    Toast toast = Toast.makeText(context, "Exception writeBlock: " + e.getMessage(), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            textBuffer.setLength(0);
        }
    }


    /**
     * Chosen for each writeKey call to decide whether its line is dropped, only staged, or staged
     * and handed to the writer.
     */
    public enum FlushMode {
        ST_NONE,
        ST_FLUSH,
        ST_BUFFER
    }

    // marker written at the start of the closing summary record
    static private final long MagicNumber = 0x1234567;

    /**
     * Only stages a record in the active buffer and writes nothing to the file; a later block
     * write carries it out together with that block. A binary record is an int id, a long time and
     * 8 bytes per value, so two values take 4 + 8 + 16 = 28 bytes.
     */
    public synchronized void logMessage(int what, double... values) {

        if (file == null) { //can't write file
            if (LogMsg.Mask.UnfrequentMsg.log)
                Log.d("StorageCard", "logMsg entry file == null msgId = " + what);
            return;
        }
        int i;
        if (Config.binaryFile) {
            byteBuffer.putInt(what);
            // system time stamp
            byteBuffer.putLong(System.currentTimeMillis());
            for (i = 0; i < values.length; ++i)
                byteBuffer.putDouble(values[i]);
        } else {
            textBuffer.append('\t');
            textBuffer.append(what);
            textBuffer.append('\t');
            // system time stamp
            textBuffer.append(System.currentTimeMillis());
            for (i = 0; i < values.length; ++i) {
                textBuffer.append('\t');
                textBuffer.append(values[i]);
            }
            textBuffer.append('\n');
        }

    }

    /**
     * Builds a text line in textBuffer: a tab, the tag, a tab, the current time, then each value
     * led by a tab. For tag "brake" and values 1.0 and 2.5 at time 1000 the line is
     * "\tbrake\t1000\t1.0\t2.5\n". ST_NONE returns before anything is staged.
     */
    public synchronized void writeKey(String tag, FlushMode flushMode, double... values) {
        if (file == null) { //can't write file
            if (LogMsg.Mask.ErrorMsg.log) Log.e("StorageCard", "writeKey entry file = null");
            return;
        }
        if (flushMode == FlushMode.ST_NONE) return;
        int i;
        textBuffer.append('\t');
        textBuffer.append(tag);
        textBuffer.append('\t');
        // system time stamp
        textBuffer.append(System.currentTimeMillis());
        for (i = 0; i < values.length; ++i) {
            textBuffer.append('\t');
            textBuffer.append(values[i]);
        }
        textBuffer.append('\n');
        // A flush hands the whole buffer to the writer, including lines staged by earlier
        // ST_BUFFER calls or by logMessage.
        if (flushMode == FlushMode.ST_FLUSH) {
            try {
                writer.append(textBuffer);
            } catch (IOException e) {
                if (LogMsg.Mask.ToastMsgs.log) {
                    Toast toast = Toast.makeText(context, "Exception writeBlock: " + e.getMessage(), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            textBuffer.setLength(0);
        }

    }


}
