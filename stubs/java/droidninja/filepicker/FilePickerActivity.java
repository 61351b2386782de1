// Stand-in for the file picker library's picker screen (the library is not served): lists the photos
// on shared storage (DCIM, Pictures), and the videos (DCIM, Movies) when asked, and returns the tapped
// one's path as a one-item list under "SELECTED_PHOTOS"; back returns RESULT_CANCELED.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class FilePickerActivity extends Activity {
    static final String EXTRA_THEME = "theme", EXTRA_VIDEOS = "videos";
    private static final String[] PHOTOS = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};
    private static final String[] VIDEOS = {".mp4", ".3gp", ".mkv", ".webm", ".avi", ".mov"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(getIntent().getIntExtra(EXTRA_THEME, android.R.style.Theme_Material_Light));
        super.onCreate(savedInstanceState);
        setTitle("Select media");
        boolean videos = getIntent().getBooleanExtra(EXTRA_VIDEOS, false);
        final ArrayList<String> paths = new ArrayList<>();
        collect(Environment.DIRECTORY_DCIM, videos, paths);
        collect(Environment.DIRECTORY_PICTURES, false, paths);
        if (videos) {
            collect(Environment.DIRECTORY_MOVIES, true, paths);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
        list.setOnItemClickListener((parent, view, position, id) -> {
            ArrayList<String> picked = new ArrayList<>();
            picked.add(paths.get(position));
            PickerManager.mediaFiles.add(paths.get(position));
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", picked));
            finish();
        });
        setContentView(list);
    }

    /** Adds the photos (and, with videos, the videos) under a public folder, its subfolders included. */
    private static void collect(String folder, boolean videos, ArrayList<String> paths) {
        ArrayList<File> pending = new ArrayList<>();
        pending.add(Environment.getExternalStoragePublicDirectory(folder));
        while (!pending.isEmpty()) {
            File[] files = pending.remove(pending.size() - 1).listFiles();
            for (File file : files == null ? new File[0] : files) {
                String name = file.getName().toLowerCase(Locale.ROOT);
                if (file.isDirectory()) {
                    pending.add(file);
                } else if (endsWith(name, PHOTOS) || (videos && endsWith(name, VIDEOS))) {
                    paths.add(file.getPath());
                }
            }
        }
    }

    private static boolean endsWith(String name, String[] extensions) {
        for (String extension : extensions) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
