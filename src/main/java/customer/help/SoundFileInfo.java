/*
 * Tracks one sound file by name and path, with an uploaded flag and an int duration.
 */
package customer.help;

import java.io.Serializable;

/**
 * 声音文件信息表
 */
public class SoundFileInfo implements Serializable {
    public String currentSoundFileName;
    public String currentSoundFilePath;
    public boolean uploaded;
    public int duration;
}
