/*
 * Stand-in for the engine script that the CDN serves, served here by StubServer.kt: a small query
 * engine. It counts events into three queries; a query turns active once its count reaches its
 * threshold, and the queries that an update touched go to onStateChange as JSON.
 */
var QUERIES = {
    "1": { event: "Pageview", threshold: 1, tags: ["segment"] },
    "2": { event: "PageviewComplete", threshold: 1, tags: ["segment"] },
    "3": { event: null, threshold: 3, tags: ["counter"] }
};
var states = {};
var environment = {};

function query_ids() {
    return Object.keys(QUERIES);
}

function fresh_state(id) {
    return {
        checksum: "query-" + id + "-checksum-v1",
        tags: QUERIES[id].tags,
        state: { count: 0 },
        result: { active: false, changed: false },
        activations: {}
    };
}

function set_count(id, count, time) {
    var query = states[id];
    var wasActive = query.result.active;
    var active = count >= QUERIES[id].threshold;
    query.state.count = count;
    query.result = { active: active, changed: active !== wasActive };
    if (active && !wasActive) query.activations.first = time;
}

function report(changed) {
    if (Object.keys(changed).length > 0) onStateChange(JSON.stringify(changed));
}

function init(queryStates, env, events) {
    states = {};
    for (var id in QUERIES) states[id] = queryStates[id] || fresh_state(id);
    environment = {};
    update_environment(env);
    process_events(events);
}

function process_events(events) {
    if (!(events instanceof Array)) {
        onErrors("process_events expects an array of events, got " + JSON.stringify(events));
        return;
    }
    var changed = {};
    events.forEach(function (event) {
        for (var id in QUERIES) {
            var wanted = QUERIES[id].event;
            if (wanted !== null && wanted !== event.name) continue;
            set_count(id, states[id].state.count + 1, event.time);
            changed[id] = states[id];
        }
    });
    report(changed);
}

function update_environment(env) {
    if (env === null || typeof env !== "object") {
        onErrors("update_environment expects an object, got " + JSON.stringify(env));
        return;
    }
    for (var key in env) environment[key] = env[key];
}

// The delta holds only each query whose state differs from the one last sent; "{}" means
// nothing changed.
function calculate_delta(current, lastSent) {
    var delta = {};
    for (var id in current) {
        if (JSON.stringify(current[id]) !== JSON.stringify(lastSent[id])) delta[id] = current[id];
    }
    return JSON.stringify(delta);
}

// The server's state may count events that this device has not seen: a higher count is taken
// over. Returns the engine's whole state as JSON.
function on_external_state_update(state) {
    var external = JSON.parse(state);
    var changed = {};
    for (var id in external) {
        if (!(id in states) || external[id] === null) continue;
        var count = external[id].state.count;
        if (count > states[id].state.count) {
            set_count(id, count, null);
            changed[id] = states[id];
        }
    }
    report(changed);
    return JSON.stringify(states);
}
