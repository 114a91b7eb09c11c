/*
 * Prints a fixed version string to standard output when run as a program.
 */
package air.com.sbbooks.mars.mylib;

public class GetVersionCode
{
    public static void main( String[] args )
    {
    		System.out.println("0.0.9");
    }
}
