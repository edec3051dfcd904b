/*
 * Grid adapter for the pictures in a tPictures collection, shown as square cells of imageWidth
 * pixels. Each cell's bitmap is resized to that square, and a synced picture gets a green disc
 * with a white tick drawn in its top-left corner. getCount and getView both read the same
 * collection, so each index within the count must exist in its picture list.
 */
package au.com.lanvidex.posterminal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

class PicturesGridViewAdapter extends BaseAdapter {


    private Activity _activity;
    /**
     * Created once with these arguments; the grid's item count comes from its count field.
     */
    private tPictures allImages = new tPictures(false,0);
    private int imageWidth;

    public PicturesGridViewAdapter(Activity activity, int imageWidth) {
        _activity = activity;

        this.imageWidth = imageWidth;
    }

    @Override
    public int getCount() {
        return allImages.count;

    }

    @Override
    public Object getItem(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // Reuses a recycled cell when the grid passes one, or creates a new ImageView.
        if (convertView == null) {
            imageView = new ImageView(_activity);
        } else {
            imageView = (ImageView) convertView;
        }

        tPicture picture=allImages.pictures.get(position);
        // Resized to a square on both sides; a Canvas can draw on it only if the bitmap
        // tMisc.resize returns is mutable.
        Bitmap mutableBitmap = tMisc.resize(picture.bitmap(), imageWidth, imageWidth);

        if (picture.Synced) //отображение зеленой галки для отправленный на сервер файлов
        {
            Canvas c=new Canvas(mutableBitmap);
            Paint p=new Paint();
            p.setStrokeWidth(10);
            p.setColor(Color.GREEN);
            // Default paint style fills, so this draws a solid disc of radius 20 centred at
            // (20,25), at fixed pixel positions whatever imageWidth is.
            c.drawCircle(20,25,20,p);
            p.setColor(Color.WHITE);
            p.setStrokeWidth(5);
            // Two segments, (10,18) to (19,39) and (19,39) to (27,7), form the tick inside the
            // disc.
            c.drawLine(10,18,19,39,p);
            c.drawLine(19,39,27,7,p);
        }


        // CENTER applies no scaling, since the bitmap already has the cell's size.
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageWidth));
        imageView.setImageBitmap(mutableBitmap);

        return imageView;
    }

}
