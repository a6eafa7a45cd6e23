/*
 * Callbacks the Mac handlers run for about, open-file, preferences and quit events.
 */
package beldetia.util.mac;

import java.io.File;

public interface ApplicationCommons {
    
    public void about();
    
    public void openFile(File file);
    
    public void preferences();
    
    public void quit();
}
