/*
 * Writes a Properties set to one XML file and reads it back; load returns empty properties when
 * the file cannot be opened, so a first run needs no file.
 */
package net.dorlelio.flazrdumper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 設定ファイル（XML）をシリアライズ・逆シリアライズするクラス。
 *
 */
public class SaveProperties {
    /**
     * Resolved against the process working directory.
     */
    private final String filename = "./setting.xml";

    public void save(Properties prop) {

        try (OutputStream os = new FileOutputStream(filename)) {
            prop.storeToXML(os, "FlazrDumper Setting");
        } catch (IOException ex) {
            // Write failures are only printed; the caller gets no signal.
            ex.printStackTrace();
        }

    }

    public Properties load() {
        Properties prop = new Properties();

        try (InputStream is = new FileInputStream(filename)) {
            prop.loadFromXML(is);
        } catch (IOException ex) {
        }
        return prop;
    }
}
