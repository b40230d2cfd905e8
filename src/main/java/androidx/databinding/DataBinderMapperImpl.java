package androidx.databinding;

/**
 * The mapper class that the data binding compiler generates for an app: DataBindingUtil loads it by
 * this name and asks it for every binding. It merges the app's own mapper, which brings in the
 * mappers of the libraries it depends on.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new hu.selronia.mibandage.DataBinderMapperImpl());
  }
}
