package unnamed;

public class MappedObserver implements DataObserver {
    public final MediatedData target;
    public final Mapper mapper;

    public MappedObserver(MediatedData target, Mapper mapper) {
        this.target = target;
        this.mapper = mapper;
    }

    @Override
    public void onChanged(Object value) {
        // Every change is mapped and set on target; nothing skips repeated values.
        target.setValue(mapper.apply(value));
    }
}
