package me.kacper.barszczewski.pcac;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter over MyFile rows. Selection is kept by absolute path in selectedViewMap, not by
 * position, so it survives set() and sort().
 */
class ArrayStorageAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private List<MyFile> fileList = new ArrayList<>();
    private final HashMap<String, Boolean> selectedViewMap = new HashMap<>();
    private int colorBrightGray;
    private int defColorWhite;

    /**
     * Constructor taking {@code Context} param
     *
     * @param context one holding {@link LayoutInflater}
     */
    ArrayStorageAdapter(@NonNull Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Starts with one placeholder row until set() supplies a list.
        fileList = Collections.singletonList(new MyFile(""));
        this.colorBrightGray = ContextCompat.getColor(context, R.color.bright_gray);
        this.defColorWhite = ContextCompat.getColor(context, R.color.white);
    }

    void setViewNotSelected(MyFile myFile){
        pm("Trying to deselect file: " + myFile.getAbsolutePath());
        // remove returns the old value, so this logs true if the file was selected and null if it
        // was not.
        pm("File has been deselected: " + selectedViewMap.remove(myFile.getAbsolutePath()));
    }

    void setViewSelected(MyFile myFile){
        pm("Selecting file: " + myFile);
        selectedViewMap.put(myFile.getAbsolutePath(), true);
    }

    /**
     * Sets {@code List<MyFile>} variable with given {@code List<MyFile>}.
     *
     * @param files list of {@code MyFile} taken to set fileList variable
     */
    void set(List<MyFile> files){
        // Keeps the given list itself, so sort() reorders the caller's list. Selections stay,
        // since they are keyed by path.
        fileList = files;
    }

    /**
     * Checks if view specified with {@code absolutePath} is selected
     *
     * @param absolutePath absolute path of file to check
     * @return ture if specified file is selected, otherwise false
     */
    boolean isSelected(String absolutePath) {
        // Only the presence of a key counts; stored values are always true.
        return selectedViewMap.get(absolutePath) != null;
    }

    /*******************************   <Override methods part>    ****************************************/

    @Override
    public int getCount() { return fileList.size(); }

    @Override
    public MyFile getItem(int i) {
        return fileList.get(i);
    }

    List<MyFile> getAllItem() {
        return fileList;
    }

    /**
     * Returns index in {@link List<MyFile>}
     *
     * @param i index to check
     * @return {@code i}
     */
    @Override
    public long getItemId(int i) {
        // Ids are positions, so they change after set() or sort().
        return i;
    }

    /**
     * Sets the background color of the row depending on whether its file is in {@link #selectedViewMap}.
     * Do not forget to call {@link #notifyDataSetChanged()}
     * after modifying {@link #selectedViewMap} if you are calling this method.
     */
    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        MyFile currMyFile = getItem(position);
        View newView;

        // convertView is never reused: a new row is inflated on every call, with one layout for
        // directories and another for files.
        if (currMyFile.isDirectory()) {
            newView = inflater.inflate(R.layout.text_with_image_row, parent, false);
            ImageView icon = newView.findViewById(R.id.spinner_image_twi);
            TextView txt = newView.findViewById(R.id.spinner_text_twi);
            txt.setText(currMyFile.getDisplayName());
            icon.setImageResource(R.drawable.ic_action_collection);

        } else {
            newView = inflater.inflate(R.layout.item, parent, false);
            TextView txt = newView.findViewById(R.id.itemTextView);
            txt.setText(currMyFile.getDisplayName());
        }

        // The background is set in both branches, so a freshly inflated row always matches the
        // map.
        if (selectedViewMap.get(currMyFile.getAbsolutePath()) != null)
            newView.setBackgroundColor(colorBrightGray);
        else
            newView.setBackgroundColor(defColorWhite);

        return newView;
    }
    /*******************************    </Override methods part>    ****************************************/

    /*******************************    <Other methods part>    *********************************************/

    /**
     * Sort {@link #fileList listFiles} variable, directories first, then by name ignoring case
     */
    void sort(){
        Collections.sort(fileList, new Comparator<MyFile>() {
            @Override
            public int compare(final MyFile file1, final MyFile file2) {
                final int dir1 = file1.isDirectory() ? 1 : 0;
                final int dir2 = file2.isDirectory() ? 1 : 0;
                // With a file1 directory and a file2 file, dir2 - dir1 is -1, so directories come
                // first; rows of the same kind compare by name, ignoring case.
                final int dirComp = dir1 - dir2;

                if (dirComp == 0)
                    return file1.getName().compareToIgnoreCase(file2.getName());
                else
                    return dir2 - dir1;
            }
        });
    }

    void clearHashMap(){
        selectedViewMap.clear();
    }

    /**
     * Paints the given view at once and records the selection, so this row needs no
     * notifyDataSetChanged.
     */
    void setViewSelected(View newView, MyFile myFile){
        newView.setBackgroundColor(colorBrightGray);
        setViewSelected(myFile);
    }

    void setViewNotSelected(View newView, MyFile myFile){
        newView.setBackgroundColor(defColorWhite);
        setViewNotSelected(myFile);
    }

    static void pm(String s){
        System.out.println(ArrayStorageAdapter.class.getName() + " >>> " + s);
    }

    /*******************************    </Other methods part>    *******************************************/
}
