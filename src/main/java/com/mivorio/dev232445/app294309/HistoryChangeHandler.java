/*
 * Adapts the provider's historyObserver to BooleanCheck. The byte constructor ignores its argument
 * and gives package code a way in past the private one.
 */
package com.mivorio.dev232445.app294309;

/**
 * The data model's listener for a share choice: asks the provider's history observer whether
 * it takes the choice over, in which case the model shares nothing and records nothing.
 */
final class HistoryChangeHandler implements BooleanCheck {

    final ShareActionProvider provider;

    private HistoryChangeHandler(final ShareActionProvider provider) {
        this.provider = provider;
    }

    HistoryChangeHandler(final ShareActionProvider provider, final byte ignored) {
        this(provider);
    }

    @Override
    public boolean isReady() {
        // Asked anew on each call, so the answer follows the observer's current state.
        return provider.historyObserver.isReady();
    }
}
