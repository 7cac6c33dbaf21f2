// Stand-in for the Bluetooth beacon SDK of the panic button, which no registry serves: a beacon
// connection's state, as the app's KbeaconButtonService reads it.
package tb;

public enum d_2 {
    Connected, Disconnected
}
