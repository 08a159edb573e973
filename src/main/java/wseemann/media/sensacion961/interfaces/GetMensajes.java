/*
 * Callback receiving the list of non-empty, entity-decoded messages.
 */
package wseemann.media.sensacion961.interfaces;

import java.util.ArrayList;

public interface GetMensajes {
    void SetMensajes(ArrayList<String> mensaje);
}
