package talvator.dars;

public final class EmptyStubVictor {
}
