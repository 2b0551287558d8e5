package talvator.dars;

public final class EmptyStubSierra {
}
