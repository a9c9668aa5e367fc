package com.peldebex.nawaf.yugiohdeckbuilder;

public interface DeckListener {

        void onCardAdded(int deckId);
        void onCardRemoved(int deckId);
        int countCards(int deckId,boolean extra);


}
