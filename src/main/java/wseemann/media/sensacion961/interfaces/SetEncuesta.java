/*
 * Survey callback: mostrarResultados is false after GetEncuesta and true after Vote.
 */
package wseemann.media.sensacion961.interfaces;

import wseemann.media.sensacion961.Models.Encuesta;

public interface SetEncuesta {
    void setEncuesta(Encuesta encuesta,Boolean mostrarResultados);
}
