// Stand-in for Google Mobile Ads' initialization listener, under the name the app was built with.
package P0;

public interface c_2 {
    void a(b_2 initializationStatus);
}
