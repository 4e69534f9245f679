package obdatro;

/** Provides a hypot function that takes doubles and returns a double */
public class Hypot   
{
   /**
    * Scaling by the larger magnitude avoids overflow in x*x+y*y. For x=y=1e200, squaring gives
    * infinity, but here r=1 and the result is 1e200*sqrt(2).
    */
   public static double hypot(double x, double y)
   {
      double r;
      if (Math.abs(x) > Math.abs(y))
      {
         r = y/x;
         r = Math.abs(x)*Math.sqrt(1+r*r);
      } 
      else if (y != 0)
      {
         r = x/y;
         r = Math.abs(y)*Math.sqrt(1+r*r);
      } 
      else
         r = 0.0;
      return r;
   }
}
