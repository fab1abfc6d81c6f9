package fenronor.pd.service.util;

/*
 * Point and grade concrete class
 */
public class PointAndGrade extends PointAtHour
{
   public int grade;
   
   public PointAndGrade(Point point, int hour, int grade)
   {
      super(point,hour);
      this.grade = grade;
   }
   
}
