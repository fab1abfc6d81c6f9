/*
 * Adds a second Point, origPoint, to a PointAndGrade; it stays null when the constructor is passed
 * null.
 */
package fenronor.pd.service.util;

public class PointAndOrig extends PointAndGrade
{
   public Point origPoint=null; 
   public PointAndOrig(Point p,int aHourOfWeek,int grade, Point orig)
   {
      super(p,aHourOfWeek,grade);
      origPoint = orig;
   }
}
