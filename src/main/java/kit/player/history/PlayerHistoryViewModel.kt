/*
 * Adds nothing to KitViewModel; all behaviour is inherited.
 */
package kit.player.history

import kit.KitViewModel

class PlayerHistoryViewModel : KitViewModel()
