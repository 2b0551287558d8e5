package talvator.dars;

public final class EmptyStubRomeo {
}
