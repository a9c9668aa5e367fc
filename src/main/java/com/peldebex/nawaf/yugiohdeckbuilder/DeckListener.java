/*
 * Callback contract for reporting deck card additions, removals and copy counts.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

public interface DeckListener {

        void onCardAdded(int cardId);
        void onCardRemoved(int count);
        int countCards(int cardId,boolean inSideDeck);


}
