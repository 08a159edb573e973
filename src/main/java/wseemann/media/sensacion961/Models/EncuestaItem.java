/*
 * Serializable, field-only record for one survey option, filled by Encuesta.
 */
package wseemann.media.sensacion961.Models;

import java.io.Serializable;

public class EncuestaItem implements Serializable {
    public int id;
    public String item;
    public String resultado;
    public int show_result = 0;
    public int correct_result;
}
