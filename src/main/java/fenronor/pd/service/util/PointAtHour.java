package fenronor.pd.service.util;

/*
 * Point with the hour it is expected at
 */
public class PointAtHour
{
   public Point point;
   public int hour;

   public PointAtHour(Point point, int hour)
   {
      this.point = point;
      this.hour = hour;
   }
}
