// Stand-in for the file picker library's PickerManager (the library is not served): holds the picked files.
package droidninja.filepicker;

import java.util.ArrayList;

public class PickerManager {
    public static ArrayList<String> mediaFiles = new ArrayList<>();
}
