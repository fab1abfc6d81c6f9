/*
 * Array adapter that draws each entry of the options menu as a row inflated from
 * lista_opciones_principales. Each row shows the entry's text and an icon chosen by the row's
 * position. Icons are fixed to positions 0 to 22, so the string array must list its entries in
 * that order. Rows past position 22 keep whatever image the layout itself defines.
 */
package tsi.apro.alertpro4android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class Lista_opciones_arrayadapter extends ArrayAdapter<String> {
	
	  private final Context context;
	  /**
	   * The array is kept next to the adapter's own copy so getView can read the label straight
	   * from the array by position.
	   */
	  private final String[] values;

	public Lista_opciones_arrayadapter(Context context, String[] values) {
		super(context, R.layout.lista_opciones_principales, values);
	    this.context = context;
	    this.values = values;
		}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Each call inflates a new row. Passing false for attachToRoot uses the parent only for
	    // layout parameters and lets the list add the row itself.
	    View rowView = inflater.inflate(R.layout.lista_opciones_principales, parent,
	        false);
	    TextView textView = (TextView) rowView.findViewById(R.id.lista_opciones_label);
	    ImageView imageView = (ImageView) rowView.findViewById(R.id.lista_opciones_logo);
	    textView.setText(values[position]);

	    // Positions 0 to 13 use the feature drawables and 14 to 22 use drawables named after
	    // countries. For example, position 3 shows descarganuevomapa72 and position 14 shows
	    // spain.
	    if (position == 0) {
	      imageView.setImageResource(R.drawable.bluetoothvistaicon72);}
	    else if (position == 1) {
	        imageView.setImageResource(R.drawable.autoarranque72);}
	    else if (position == 2) {
	        imageView.setImageResource(R.drawable.puntosusuario72);}
	    else if (position == 3) {
	        imageView.setImageResource(R.drawable.descarganuevomapa72);}
	    else if (position == 4) {
	        imageView.setImageResource(R.drawable.descargarvoces77);}
	    else if (position == 5) {
	        imageView.setImageResource(R.drawable.descargarnuevosavisos72);}
	    else if (position == 6) {
	        imageView.setImageResource(R.drawable.ayuda77);}
	    else if (position == 7) {
	        imageView.setImageResource(R.drawable.descargarmapa72);}
	    else if (position == 8) {
	        imageView.setImageResource(R.drawable.dondestoy77);}
	    else if (position == 9) {
	        imageView.setImageResource(R.drawable.quehaydenuevo72);}
	    else if (position == 10) {
	        imageView.setImageResource(R.drawable.importarradares72);}
	    else if (position == 11) {
	        imageView.setImageResource(R.drawable.importarrobser72);}
	    else if (position == 12) {
	        imageView.setImageResource(R.drawable.import_pref72);}
	    else if (position == 13) {
	        imageView.setImageResource(R.drawable.export72);}
	    else if (position == 14) {
	        imageView.setImageResource(R.drawable.spain);}
	    else if (position == 15) {
	        imageView.setImageResource(R.drawable.france);}
	    else if (position == 16) {
	        imageView.setImageResource(R.drawable.portugal);}
	    else if (position == 17) {
	        imageView.setImageResource(R.drawable.andorra);}
	    else if (position == 18) {
	        imageView.setImageResource(R.drawable.germany);}
	    else if (position == 19) {
	        imageView.setImageResource(R.drawable.austria);}
	    else if (position == 20) {
	        imageView.setImageResource(R.drawable.suisse);}
	    else if (position == 21) {
	        imageView.setImageResource(R.drawable.italia);}
	    else if (position == 22) {
	        imageView.setImageResource(R.drawable.brasil);}

	    return rowView;
	  }
}
