/*
 * Builds each row of the start menu from a layout, taking the label from the given array and
 * choosing the icon by position; row 0's icon shows whether Aproservice is running at the moment
 * the row is drawn.
 */
package tsi.apro.alertpro4android;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class Lista_opciones_principales_arrayadapter extends ArrayAdapter<String>

{
	private final Context context;
	private final String[] values;
	public Lista_opciones_principales_arrayadapter(Context context,String[] values)
	{
		super(context,R.layout.lista_opciones_principales,values);
		this.context = context;
		this.values= values;
		
	}
	/**
	 * A new row is inflated on every call. Positions 1 to 4 get fixed icons, while position 0
	 * checks the service each time, so a redraw after a toggle shows on or off.
	 */
	@Override
	public View getView(int position,View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.lista_opciones_principales, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.lista_opciones_label);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.lista_opciones_logo);		
		textView.setText(values[position]);
		if(position == 0)
		{
			if(isMyServiceRunning())
			{
				imageView.setImageResource(R.drawable.on);				
			}	
			else
				imageView.setImageResource(R.drawable.off);	
		}
		else
		{
			if(position == 4)
			{
				imageView.setImageResource(R.drawable.saliractivity);				
			}	
			else
			{
				if(position == 1)
				{
					imageView.setImageResource(R.drawable.opciones80);				
				}				
				else
				{
					if(position == 2)
					{
						imageView.setImageResource(R.drawable.config80);				
					}				
					else
					{
						if(position == 3)
						{
							imageView.setImageResource(R.drawable.ayudahelp);			
						}				
					}				
				}
			}			
		}
		
		return rowView;				

	}
	/**
	 * Matches Aproservice by full class name among the running services, the same test the menu
	 * activity uses.
	 */
	private boolean isMyServiceRunning() 
	{
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
		{
			if ("tsi.apro.alertpro4android.Aproservice".equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}

}
