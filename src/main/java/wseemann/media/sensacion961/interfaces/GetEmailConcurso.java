/*
 * Callback interface passing an email string together with an EncuestaItem.
 */
package wseemann.media.sensacion961.interfaces;

import wseemann.media.sensacion961.Models.EncuestaItem;

public interface GetEmailConcurso {
    void SetEmail(String email, EncuestaItem item);
}
