package unnamed;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class ExperimentConfig extends
        GeneratedMessageLite<ExperimentConfig, ExperimentConfig.ExperimentConfigBuilder> implements
        MessageLiteOrBuilder {
    private static final ExperimentConfig DEFAULT_INSTANCE = new ExperimentConfig();
    public static final int EXPERIMENT_ID_FIELD_NUMBER = 1;
    private static volatile Parser<ExperimentConfig> PARSER;
    private String experimentId_ = "";

    public static final class ExperimentConfigBuilder extends
            Builder<ExperimentConfig, ExperimentConfigBuilder> implements MessageLiteOrBuilder {
        public ExperimentConfigBuilder(Object protoDefaults) {
            super(ExperimentConfig.getDefaultInstance());
        }
    }

    public static ExperimentConfig getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method.ordinal()) {
            case 0:
                return Byte.valueOf((byte) 1);
            case 1:
                return null;
            case 2:
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u0208", new Object[]{"experimentId_"});
            case 3:
                return new ExperimentConfig();
            case 4:
                return new ExperimentConfigBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                break;
            default:
                throw new UnsupportedOperationException();
        }
        Parser<ExperimentConfig> parser = PARSER;
        if (parser == null) {
            synchronized (ExperimentConfig.class) {
                parser = PARSER;
                if (parser == null) {
                    DefaultInstanceBasedParser defaultInstanceBasedParser = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                    PARSER = defaultInstanceBasedParser;
                    parser = defaultInstanceBasedParser;
                }
            }
        }
        return parser;
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(ExperimentConfig.class, DEFAULT_INSTANCE);
    }
}
