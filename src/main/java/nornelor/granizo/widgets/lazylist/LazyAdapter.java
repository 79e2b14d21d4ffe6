package nornelor.granizo.widgets.lazylist;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * List adapter over an array: each row is inflated from the given layout and filled by
 * rowViewSetup; its images are loaded lazily by imageLoader.
 */
public abstract class LazyAdapter<T> extends BaseAdapter {
    private final T[] data;
    private final int rowLayout;
    private final LayoutInflater inflater;
    protected final ImageLoader imageLoader;

    public LazyAdapter(Activity activity, T[] data, int rowLayout) {
        this.data = data;
        this.rowLayout = rowLayout;
        inflater = activity.getLayoutInflater();
        imageLoader = new ImageLoader(activity);
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public Object getItem(int position) {
        return data[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
        rowViewSetup(view, data[position]);
        view.setOnClickListener(rowOnClickListener(data[position]));
        return view;
    }

    protected abstract View.OnClickListener rowOnClickListener(T item);

    protected abstract void rowViewSetup(View view, T item);
}
