/*
 * Routes two ports to attached devices. Port A reads and writes go to the NullPia given to
 * setTarget, and port B writes are passed as bytes to the inherited printer output. setTarget
 * chooses by type: a NullPia becomes port A, and any other device is cast to Printer and resets
 * cursor.
 */
package hal8999.j68.machine;

import hal8999.blocks.Machine;
import hal8999.blocks.PrinterOutput;
import hal8999.j68.peripheral.NullPia;
import hal8999.j68.peripheral.Printer;

/**
 * I/Oポートを扱うクラス。
 */
public final class IoPort extends PrinterOutput implements Machine {
    private int latch;
    private boolean pending;
    private int cursor;

    private Printer printer;
    private NullPia portA;


    public IoPort() {
        close();
    }

    public final Machine setTarget(Machine device) {
        if (device instanceof NullPia) {
            portA = (NullPia) device;
        } else {
            printer = (Printer) device;
            cursor = 0;
        }
        return device;
    }

    public final void writePortA(int param) {

        portA.write(param);
    }

    public final int readCtrlA(int param) {

        return param;
    }

    public final int readPortA() {

        return portA.read();
    }

    public final void writePortB(int param) {

        latch = param;

        {
            if (!pending) pending = true;
            {
                pending = false;

                writeByte(latch);
            }
        }
    }

    public final int readCtrlB(int param) {
        // Rewrites the value only when bits 5 and 3 are set and bits 4, 1 and 0 are clear. Bits 6
        // and 7 are then cleared, and bit 7 takes the inherited active flag. For example, 0x68
        // with active set becomes 0xA8.
        if ((param & 59) == 40) {

            param &= 63;
            param |= (active ? 1 << 7 : 0);
        }
        return param;
    }


}
