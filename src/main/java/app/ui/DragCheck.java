package app.ui;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Decides whether a long-pressed item may be dragged; when it may, the implementation starts the
 * drag itself.
 */
public interface DragCheck {
    boolean isDraggable(RecyclerView.ViewHolder viewHolder);
}
