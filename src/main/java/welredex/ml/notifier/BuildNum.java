/*
 * Prints the build number 17.0.10.6175 to standard output, one part or dot per call.
 */
package welredex.ml.notifier;

class BuildNum
{
    public static void main( String args[] )
    {
        System.out.print( "17" );
        System.out.print( "." );
        System.out.print( "0" );
        System.out.print( "." );
        System.out.print( "10" );
        System.out.print( "." );
        System.out.println( "6175" );
    }
}
