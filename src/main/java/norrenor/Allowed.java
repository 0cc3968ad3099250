/*
 * Holds a remote address and port; the empty constructor leaves the address null and the port
 * zero.
 */
package norrenor;

public class Allowed {
    public String raddr;
    public int rport;

    public Allowed() {
        this.raddr = null;
        this.rport = 0;
    }

    public Allowed(String raddr, int rport) {
        this.raddr = raddr;
        this.rport = rport;
    }
}
