/*
 * Keeps the last non-empty item list shown for an identity and text pair, so an empty update keeps
 * showing it with retaining set, and a changed identity or text discards it. The board stored with
 * the items lets canAnimate check that they still match.
 */
package com.example.qnjisuanqi.views;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class AdvicePresentation<T> {
    private List<T> visible = new ArrayList<>();
    private String board;
    private String identity;
    private String text;

    boolean retaining;

    List<T> update(String identity, String text, String board, boolean suppress, List<T> next) {
        retaining = false;
        // Suppression or a missing identity or text resets all state.
        if (suppress || identity == null || text == null || text.trim().isEmpty()) {
            clear();
            return new ArrayList<>(suppress || next.isEmpty() ? new ArrayList<T>() : next);
        }
        if (!Objects.equals(identity, this.identity) || !Objects.equals(text, this.text)) {
            visible.clear();
        }
        if (!next.isEmpty()) {
            visible = new ArrayList<>(next);
            this.board = board;
        } else {
            retaining = !visible.isEmpty();
        }
        this.identity = identity;
        this.text = text;
        return new ArrayList<>(visible);
    }

    boolean canAnimate(String currentBoard) {
        return Objects.equals(board, currentBoard);
    }

    void clear() {
        visible.clear();
        retaining = false;
        identity = text = board = null;
    }
}
