// The ML AI Code web client: one control per bridge operation; every answer is shown as text.
const $ = id => document.getElementById(id);
const on = (id, handler) => $(id).addEventListener('click', handler);
const show = value => { $('output').textContent = typeof value === 'string' ? value : JSON.stringify(value, null, 2); };
let pendingId = null;

// Calls the host; an error goes to the error line, which the next success clears.
const act = (method, args, done) => window.mlaiHost.invoke(method, args).then(result => {
  $('error').textContent = '';
  done(result);
}, error => { $('error').textContent = error.message + (error.status ? ` (${error.status})` : ''); });

function render(summary) {
  const identity = summary.identity;
  $('account').textContent = summary.signedIn ? `Signed in as ${identity.label}, until ${identity.expires}` : 'Signed out';
  $('warning').textContent = summary.warning || '';
  $('project').replaceChildren(...summary.projects.map(project => {
    const option = document.createElement('option');
    option.value = project.name;
    option.textContent = project.label;
    option.selected = project.name === summary.selected;
    return option;
  }));
  $('review').hidden = !summary.reviewAvailable;
}

function status(state) {
  show(state);
  pendingId = state.pending ? state.pending.id : null;
  $('pending').hidden = !state.pending;
  $('summary').textContent = state.pending ? state.pending.summary : '';
}

for (const method of ['login', 'projects', 'logout']) on(method, () => act(method, {}, render));
on('cancelLogin', () => act('cancelLogin', {}, () => {}));
on('web', () => act('web', {}, () => {}));
on('report', () => act('report', {}, result => show(result.report)));
$('project').addEventListener('change', () => act('select', {name: $('project').value}, render));
on('create', () => act('create', {repo: $('repo').value}, render));
on('run', () => act('run', {task: $('task').value, mode: $('mode').value}, status));
on('stop', () => act('stop', {}, status));
on('snapshot', () => act('snapshot', {}, status));
for (const [id, approved] of [['approve', true], ['reject', false]]) {
  on(id, () => act('approve', {id: pendingId, approved}, () => act('snapshot', {}, status)));
}
on('read', () => act('read', {path: $('path').value}, result => show(result.content)));
on('review', () => act('review', {path: $('path').value}, result => show(result.applied ? 'Applied' : 'Cancelled')));
on('architecture', () => {
  const args = {action: $('action').value};
  if ($('note').value) args.id = $('note').value;
  act('architecture', args, show);
});
act('init', {}, render);
