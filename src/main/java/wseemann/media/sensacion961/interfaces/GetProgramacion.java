/*
 * Callback interface receiving a list of Programacion text-and-image entries.
 */
package wseemann.media.sensacion961.interfaces;

import java.util.ArrayList;

import wseemann.media.sensacion961.Models.Programacion;

public interface GetProgramacion {
    void SetProgramacion(ArrayList<Programacion> program);
}
