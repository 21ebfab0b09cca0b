// Stand-in for the storage server's data classes: a list of information objects.
package seascape.info;

import java.util.Vector;

public class rsInfoVector extends Vector {
}
