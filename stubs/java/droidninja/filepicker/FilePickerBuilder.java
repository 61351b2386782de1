// Stand-in for the file picker library's FilePickerBuilder (the library is not served): gathers the
// picker's settings and starts FilePickerActivity for a result.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class FilePickerBuilder {
    public static final int REQUEST_CODE_PHOTO = 233;
    private final Intent settings = new Intent();

    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    public FilePickerBuilder setActivityTheme(int theme) {
        settings.putExtra(FilePickerActivity.EXTRA_THEME, theme);
        return this;
    }

    /**
     * Ignored in this stub; the library uses it to show a folder view.
     */
    public FilePickerBuilder showFolderView(boolean showFolderView) {
        return this;
    }

    public FilePickerBuilder addVideoPicker() {
        settings.putExtra(FilePickerActivity.EXTRA_VIDEOS, true);
        return this;
    }

    public FilePickerBuilder setSelectedFiles(ArrayList<String> selectedFiles) {
        PickerManager.mediaFiles = selectedFiles;
        return this;
    }

    /**
     * Ignored here; the library caps how many files can be picked.
     */
    public FilePickerBuilder setMaxCount(int maxCount) {
        return this;
    }

    public void pickPhoto(Activity context) {
        context.startActivityForResult(new Intent(context, FilePickerActivity.class).putExtras(settings), REQUEST_CODE_PHOTO);
    }
}
