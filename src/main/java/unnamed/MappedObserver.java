/*
 * Observer that maps each changed value through the Function and pushes the result into a
 * MediatorLiveData, so the target follows its source.
 */
package unnamed;

import androidx.arch.core.util.Function;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

public class MappedObserver implements Observer {
    public final MediatorLiveData target;
    public final Function mapper;

    public MappedObserver(MediatorLiveData target, Function mapper) {
        this.target = target;
        this.mapper = mapper;
    }

    @Override
    public void onChanged(Object value) {
        target.setValue(mapper.apply(value));
    }
}
