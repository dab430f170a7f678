/*
 * Two tables of shorts in which row n holds 2(n+1) values; bounds has five rows and boundsAlt
 * three.
 */
package unnamed;

public interface PathLayouts
{
	public static final short[][] bounds = new short[][]
	{
		{40,165},
		{40,120,40,180},
		{40,100,40,160,40,220},
		{40,100,75,140,75,180,40,220},
		{40,100,75,130,40,160,75,190,40,220}
	};
	public static final short[][] boundsAlt = new short[][]
	{
		{185,165},
		{185,140,210,200},
		{210,110,185,160,210,210}
	};
}
