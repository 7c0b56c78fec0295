// Stand-in for the host platform's join hint: with null-as-zero, a number column the join leaves
// empty reads 0.
package kd.bos.algo;

public class JoinHint {

    private boolean nullAsZero;

    public void setNullAsZero(boolean nullAsZero) {
        this.nullAsZero = nullAsZero;
    }

    public boolean isNullAsZero() {
        return nullAsZero;
    }
}
