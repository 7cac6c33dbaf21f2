// Stand-in for the Bluetooth beacon SDK of the panic button, which no registry serves: the trigger
// that a beacon's button sets off, as the app's KbeaconButtonService configures it.
package vb;

public class t_2 {
    /** The kind of trigger; a press reports it to the subscribed listener. */
    public final int type;
    public final int action;
    public int parameter;

    public t_2(int type, int action) {
        this.type = type;
        this.action = action;
    }

    public void h(int parameter) {
        this.parameter = parameter;
    }
}
