/*
 * Holds three colors for below, at and above a point, compared and hashed by packed ARGB values.
 */
package com.meldevik.util;

import java.awt.Color;

public class ColorForPoint
{
   public Color Below ;
   public Color At ;
   public Color Above ;

   public ColorForPoint()
   {
   }

   /**
    * Any exception, from a wrong type, a null obj or a null color, makes the result false.
    */
   public boolean isEqualTo(Object obj)
   {
      boolean retVal = true;
      try
      {
            ColorForPoint c = (ColorForPoint)obj;
            retVal = Equals(c);
      }
      catch(Exception e)
      {
         retVal = false;
      }

      return retVal;
   }

   public boolean Equals(ColorForPoint other)
   {
      return Below.getRGB() == other.Below.getRGB() && At.getRGB() == other.At.getRGB() && Above.getRGB() == other.Above.getRGB();
   }

    public int GetHashCode()
    {

        return Below.getRGB() ^ At.getRGB() << 3 ^ Above.getRGB() << 6;
    }

    
}
