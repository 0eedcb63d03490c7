package unnamed;

import java.util.Iterator;

public final class SequenceIterable implements Iterable<Object> {
    private final SequenceStage stage;

    public SequenceIterable(SequenceStage stage) {
        this.stage = stage;
    }

    @Override
    public Iterator<Object> iterator() {
        return stage.iterator();
    }
}
