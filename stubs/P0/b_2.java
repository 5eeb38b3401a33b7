// Stand-in for Google Mobile Ads' initialization status, under the name the app was built with.
package P0;

public class b_2 {
}
